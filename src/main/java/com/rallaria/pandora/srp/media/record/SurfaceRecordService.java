package com.rallaria.pandora.srp.media.record;

import android.content.Intent;

import com.rallaria.pandora.nsr.RecordService;
import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Records from a rendering surface instead of a MediaProjection. Start, stop and timer logic match
 * the screen recorder, and the encoder is notified after each render through onPostRender.
 */
public class SurfaceRecordService extends RecordService {
    private static final String TAG = "PSR SurfaceRecordService";

    public SurfaceRecordService() {
        LogUtil.v(TAG, "SurfaceRecordService start");
    }

    @Override
    public void startRecord(Intent intent) {
        // A call while a muxer exists stops the recording rather than starting another, so
        // startRecord acts as a toggle.
        synchronized (sSync) {
            if (mMuxer == null) {
                String errorMessage = "";

                String videoFilePath = intent.getStringExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FILE_PATH");
                int videoBitRate = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_BIT_RATE", 0);
                int w = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_WIDTH", 0);
                int h = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_HEIGHT", 0);
                int audioSrc = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_SOURCE", 1);
                int audioEngineType = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_ENGINE_TYPE", 1);
                mType = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_TYPE", -1);

                logVideoConfig(videoBitRate, w, h, videoFilePath);

                try {
                    LogUtil.v(TAG, "startRecording");
                    mMuxer = new MediaMuxerWrapper(videoFilePath, mMediaMuxerListener);
                    // No projection or display density is needed here; the encoder takes only the
                    // output size and bit rate.
                    mMediaEncoder = new MediaSurfaceEncoder(mMuxer, mMediaEncoderListener, w, h, videoBitRate);
                    mMediaEncoder.start("GR-SurfaceEncoder");

                    AudioRecorder recorder = null;
                    boolean wwiseOpen = DefaultSettings.getInstance().getSupportMusicInGame();
                    // Wwise capture needs the in-game music setting plus audio source 2 and engine
                    // type 2. Otherwise system audio is used when user setting 100027 is on, which
                    // defaults to true.
                    if (wwiseOpen && audioSrc == 2
                            && audioEngineType == 2) {
                        recorder = new WwiseAudioRecorder();
                        LogUtil.i(TAG, "use wwise audio recorder");
                    }
                    boolean audioEnable = UserSettings.getBoolean(100027, true);
                    if (audioEnable && recorder == null) {
                        recorder = new SystemAudioRecord();
                    }

                    // A failed audio init does not abort the recording. The recorder is released,
                    // the listener is told, and video continues alone.
                    if (recorder != null && recorder.init()) {
                        new MediaAudioEncoder(mMuxer, mMediaEncoderListener, recorder).start("GR-AudioEncoder");
                    } else {
                        if (recorder != null) {
                            recorder.stop();
                            recorder.release();
                        }
                        mMediaEncoderListener.onAudioRecordFail();
                    }
                    // Started only after every encoder has been built on this muxer.
                    mMuxer.prepare();
                    mMuxer.startRecording();

                    // count recorded seconds until the minimum duration is reached
                    mDurationS = 0;
                    mTimer = new Timer();
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mDurationS++;
                            // For example, a 3000 ms minimum cancels the timer after 3 one-second
                            // ticks.
                            if (mDurationS >= mDefaultMinDurationMS / 1000) {
                                mTimer.cancel();
                                mTimer = null;
                            }
                        }
                    }, 1000, 1000);

                    mIsMuxerSuccess = true;
                } catch (IOException e) {
                    errorMessage = e.getMessage();
                    LogUtil.e(TAG, "startSurfaceRecord:", e);
                } catch (Exception e) {
                    errorMessage = e.getMessage();
                    LogUtil.e(TAG, "startSurfaceRecord stop fail:" + e.getMessage());
                } catch (Throwable e) {
                    errorMessage = e.getMessage();
                } finally {
                    // On failure, code 1003 is reported and stopRecord clears whatever was partly
                    // built.
                    if (!mIsMuxerSuccess) {
                        if (mSRListener != null) {
                            mSRListener.onRecordResult(1, 1003, errorMessage);
                        }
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
        synchronized (sSync) {
            // Each step is guarded, so calls after the first do nothing.
            if (mMuxer != null) {
                mMuxer.stopRecording();
                mMuxer = null;
            }

            if (mMediaEncoder != null) {
                mMediaEncoder = null;
            }
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    @Override
    public void pauseRecord() {
        synchronized (sSync) {
            if (mMuxer != null) {
                mMuxer.pauseRecording();
            }
        }
    }

    @Override
    public void resumeRecord() {
        synchronized (sSync) {
            if (mMuxer != null) {
                mMuxer.resumeRecording();
            }
        }
    }

    @Override
    public void onPostRender() {
        // Runs without sSync and does nothing while no encoder exists.
        if (mMediaEncoder != null) {
            mMediaEncoder.onPostRender();
        }
    }
}
