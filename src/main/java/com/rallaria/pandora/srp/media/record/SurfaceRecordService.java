/*
 * Runs a recording through MediaSurfaceEncoder with no MediaProjection, writing video and, when
 * one can be opened, a single audio source into a muxer at a given file path. startRecord reads
 * its settings from the intent, builds the muxer, the encoder from createEncoder on its own thread
 * and an audio encoder, and starts the muxer. A one-second timer then counts recordState up to
 * durationLimit. Video frames are pushed by onPostRender, which calls offerFrame on the current
 * encoder after each render. Calling startRecord while a muxer exists stops the recording instead.
 */
package com.rallaria.pandora.srp.media.record;

import android.content.Intent;

import app.capture.encoder.BgmMixAudioEncoder;
import app.capture.encoder.MediaMuxerWrapper;
import app.media.MMPcmAudioSource;
import app.recorder.AudioSource;
import app.recorder.SystemAudioSource;
import app.capture.encoder.EncoderBase;
import app.capture.encoder.MediaSurfaceEncoder;
import app.screen.record.service.RecordService;
import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class SurfaceRecordService extends RecordService {
    private static final String TAG = "PSR SurfaceRecordService";

    /** Made with new (no onCreate), so the minimum duration is read here, as onCreate reads it for a screen recording. */
    public SurfaceRecordService() {
        LogUtil.v(TAG, "SurfaceRecordService start");
        // If this returns 2000, the timer limit is 2000 / 1000 = 2 and it stops after its second
        // tick.
        durationLimit = DefaultSettings.getInstance().getFreeRecordMinDuration(2000);
    }

    /** The video encoder of a new recording on recordSink. */
    protected EncoderBase createEncoder(int width, int height, int bitRate) {
        // Relies on recordSink being assigned first, as startRecord does just before calling it.
        return new MediaSurfaceEncoder(recordSink, encoderCallback, width, height, bitRate);
    }

    @Override
    public void startRecord(Intent intent) {
        synchronized (stateLock) {
            // A null recordSink means idle; otherwise this call stops the running recording.
            if (recordSink == null) {
                String errorMessage = "";
                recording = false;

                // Same extras and defaults as screen recording, minus the result code, since no
                // projection is requested.
                String videoFilePath = intent.getStringExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FILE_PATH");
                int videoBitRate = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_BIT_RATE", 0);
                int w = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_WIDTH", 0);
                int h = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_HEIGHT", 0);
                int audioSrc = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_SOURCE", 1);
                int audioEngineType = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_ENGINE_TYPE", 1);
                sessionId = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_TYPE", -1);

                logEncoderParams(videoBitRate, w, h, videoFilePath);

                try {
                    LogUtil.v(TAG, "startRecording");
                    recordSink = new MediaMuxerWrapper(videoFilePath, renderCallback);
                    encoder = createEncoder(w, h, videoBitRate);
                    encoder.startThread("GR-SurfaceEncoder");

                    AudioSource recorder = null;
                    // MMPcmAudioSource only when game music is supported and both values are 2;
                    // otherwise SystemAudioSource if KEY_SYSTEM_AUDIO (default true) allows.
                    boolean wwiseOpen = DefaultSettings.getInstance().getSupportMusicInGame();
                    if (wwiseOpen && audioSrc == 2
                            && audioEngineType == 2) {
                        recorder = new MMPcmAudioSource();
                        LogUtil.i(TAG, "use wwise audio recorder");
                    }
                    boolean audioEnable = UserSettings.getBoolean(UserSettings.KEY_SYSTEM_AUDIO, true);
                    if (audioEnable && recorder == null) {
                        recorder = new SystemAudioSource();
                    }

                    // With no source or a failed init, the source is released, onAudioRecordFail
                    // is called, and recording continues with video only.
                    if (recorder != null && recorder.init()) {
                        new BgmMixAudioEncoder(recordSink, encoderCallback, recorder).startThread("GR-AudioEncoder");
                    } else {
                        if (recorder != null) {
                            recorder.stop();
                            recorder.release();
                        }
                        encoderCallback.onAudioRecordFail();
                    }
                    recordSink.prepareEncoders();
                    recordSink.startRecording();

                    // count recorded seconds until the minimum duration is reached
                    recordState = 0;
                    // The task cancels its own timer directly, and takes stateLock only to clear
                    // the shared field. It clears it only while the field still refers to this
                    // timer, so a newer recording's timer stays in place.
                    final Timer recordTimer = new Timer();
                    timer = recordTimer;
                    recordTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            recordState++;
                            if (recordState >= durationLimit / 1000) {
                                recordTimer.cancel();
                                synchronized (stateLock) {
                                    if (timer == recordTimer) {
                                        timer = null;
                                    }
                                }
                            }
                        }
                    }, 1000, 1000);

                    // Reached only when every step succeeded; finally uses it to detect failure.
                    recording = true;
                } catch (IOException e) {
                    errorMessage = e.getMessage();
                    LogUtil.e(TAG, "startSurfaceRecord:", e);
                } catch (Exception e) {
                    errorMessage = e.getMessage();
                    LogUtil.e(TAG, "startSurfaceRecord stop fail:" + e.getMessage());
                } catch (Throwable e) {
                    // Errors are caught too; a null getMessage is passed to the listener as it is.
                    errorMessage = e.getMessage();
                } finally {
                    if (!recording) {
                        if (recordListener != null) {
                            recordListener.onRecordResult(1, 1003, errorMessage);
                        }
                        // Re-enters stateLock on the same thread and releases whatever was built
                        // before the failure.
                        stopRecord();
                    }
                }

            } else {
                stopRecord();
            }
        }
    }


    @Override
    public void stopRecord() {
        synchronized (stateLock) {
            if (recordSink != null) {
                // The muxer stops its encoders, and the encoder reference is dropped, so
                // onPostRender stops offering frames.
                recordSink.stopEncoders();
                recordSink = null;
            }

            if (encoder != null) {
                encoder = null;
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    @Override
    public void pauseRecord() {
        synchronized (stateLock) {
            if (recordSink != null) {
                recordSink.pause();
            }
        }
    }

    @Override
    public void resumeRecord() {
        synchronized (stateLock) {
            if (recordSink != null) {
                recordSink.resume();
            }
        }
    }

    @Override
    public void onPostRender() {
        // Runs without stateLock and does nothing while no encoder exists.
        EncoderBase currentEncoder = encoder;
        if (currentEncoder != null) {
            currentEncoder.offerFrame();
        }
    }
}
