/*
 * Owns the MPEG-4 MediaMuxer and holds at most one video and one audio encoder. Encoders register
 * themselves on construction, which sets encoderCount. Each encoder's drain thread then adds its
 * track and raises startedCount, and the muxer starts when that count reaches encoderCount. On
 * release, each encoder calls stopMuxer; the last one stops and releases the muxer and reports the
 * finished file or an error to the record service.
 */
package app.capture.encoder;

import app.screen.record.service.RecordService;
import app.screen.record.service.RecordService.RecordServiceCallback;

import android.media.MediaMuxer;

import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class MediaMuxerWrapper {
    /**
     * Static, so it always holds the path given to the most recent wrapper.
     */
    public static String outputPath;

    public EncoderBase videoEncoder;
    public EncoderBase audioEncoder;
    public MediaMuxer muxer;
    public MuxerListener listener;
    public volatile boolean paused;
    /**
     * Encoders that have added a track and not yet released it; EncoderBase changes it while
     * holding this object's monitor.
     */
    public int startedCount;
    public int encoderCount;
    public boolean started;

    public MediaMuxerWrapper(String outPath, MuxerListener listener) throws IOException {
        outputPath = outPath;
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        startedCount = 0;
        encoderCount = 0;
        started = false;
        this.listener = listener;
    }

    /**
     * Accepts only a MediaVideoEncoderBase or a BgmMixAudioEncoder, one of each; a duplicate or
     * any other type throws. encoderCount is recomputed to 0, 1 or 2.
     */
    public synchronized void addEncoder(EncoderBase encoder) {
        if (encoder instanceof MediaVideoEncoderBase) {
            if (videoEncoder != null)
                throw new IllegalArgumentException("Video encoder already added.");
            videoEncoder = encoder;
        } else if (encoder instanceof BgmMixAudioEncoder) {
            if (audioEncoder != null)
                throw new IllegalArgumentException("Audio encoder already added.");
            audioEncoder = encoder;
        } else
            throw new IllegalArgumentException("unsupported encoder");
        encoderCount = (videoEncoder != null ? 1 : 0) + (audioEncoder != null ? 1 : 0);
    }

    /**
     * Calls startCapture on video, then audio; an IOException from video stops audio from being
     * started.
     */
    public void prepareEncoders() throws IOException {
        if (videoEncoder != null)
            videoEncoder.startCapture();
        if (audioEncoder != null)
            audioEncoder.startCapture();
    }

    /**
     * Only acts when the muxer has started and is paused, so a repeat call does nothing.
     */
    public synchronized void resume() {
        if (started && paused) {
            if (videoEncoder != null)
                videoEncoder.resume();
            if (audioEncoder != null)
                audioEncoder.resume();
            paused = false;
        }
    }

    public void startRecording() {
        if (videoEncoder != null)
            videoEncoder.startRecording();
        if (audioEncoder != null)
            audioEncoder.startRecording();
    }

    /**
     * For example, with two encoders the first call lowers startedCount to 1 and returns, and the
     * second lowers it to 0 and stops the muxer.
     */
    public synchronized void stopMuxer() {
        LogUtil.v("PSR MediaMuxerWrapper", "stop:mStatredCount=" + startedCount);
        startedCount--;
        if ((encoderCount > 0) && (startedCount <= 0)) {
            RuntimeException stopError = null;
            if (muxer != null) {
                try {
                    muxer.stop();
                } catch (RuntimeException e) {
                    stopError = e;
                } finally {
                    muxer.release();
                }
            }
            started = false;
            muxer = null;

            if (listener != null) {
                try {
                    if (stopError != null) throw stopError;
                    String videoPath = outputPath;
                    LogUtil.i("PSR RecordService", "duration : " + RecordService.recordState + ", " + "Default duration : " + ((RecordServiceCallback) listener).service.durationLimit / 1000);
                    // The recording counts as long enough when recordState is at least
                    // durationLimit divided by 1000; for example, a limit of 3000 needs
                    // recordState of 3 or more. Otherwise status 1001 and event -18 are sent.
                    if (RecordService.recordState >= ((RecordServiceCallback) listener).service.durationLimit / 1000) {
                        if (((RecordServiceCallback) listener).service.sessionId == 2) {
                            // move the finished file out of the temporary directory
                            String toFile = videoPath.replace("TMP" + File.separator, "");
                            LogUtil.i("PSR RecordService", "fromFile:" + videoPath + " <<< toFile:" + toFile);
                            // A failed move leaves the file, and reports it, where it was.
                            if (new File(videoPath).renameTo(new File(toFile))) {
                                videoPath = toFile;
                            }
                        }

                        // Success is posted with status 1000 and a JSON event holding the session
                        // id and the final path.
                        RecordService.postRecordStatus(((RecordServiceCallback) listener).service, 1000, new Object[]{videoPath});
                        JSONObject jobj = new JSONObject();
                        jobj.put("type", ((RecordServiceCallback) listener).service.sessionId);
                        jobj.put("dest", videoPath);
                        OnRecordListener recordListener = RecordService.recordListener;
                        if (recordListener != null) {
                            recordListener.onRecordResult(2, 1000, jobj.toString());
                        }
                    } else {
                        RecordService.postRecordStatus(((RecordServiceCallback) listener).service, 1001, new Object[]{videoPath});
                        OnRecordListener recordListener = RecordService.recordListener;
                        if (recordListener != null) {
                            recordListener.onRecordResult(2, -18, "duration less than " + ((RecordServiceCallback) listener).service.durationLimit + "ms");
                        }
                    }
                } catch (Exception e) {
                    // A failed muxer stop, or any failure while reporting, posts status 1001 with
                    // an empty path and event -911.
                    RecordService.postRecordStatus(((RecordServiceCallback) listener).service, 1001, new Object[]{""});
                    OnRecordListener recordListener = RecordService.recordListener;
                    if (recordListener != null) {
                        recordListener.onRecordResult(2, -911, "get output path error:" + e.getMessage());
                    }
                }
            }
            LogUtil.v("PSR MediaMuxerWrapper", "MediaMuxer stopped");
        }
    }

    /**
     * Asks audio, then video, to stop and drops both references so new encoders can register;
     * encoderCount is left as it was.
     */
    public void stopEncoders() {

        EncoderBase aEncoder = audioEncoder;
        if (aEncoder != null) {
            aEncoder.stopRecording();
        }

        audioEncoder = null;

        EncoderBase vEncoder = videoEncoder;
        if (vEncoder != null) {
            vEncoder.stopRecording();
        }

        videoEncoder = null;

    }

    /**
     * Only acts after the muxer has started and while not already paused.
     */
    public synchronized void pause() {
        if (started && !paused) {
            paused = true;
            if (videoEncoder != null)
                videoEncoder.pause();
            if (audioEncoder != null)
                audioEncoder.pause();
        }
    }

    public interface MuxerListener {
    }
}
