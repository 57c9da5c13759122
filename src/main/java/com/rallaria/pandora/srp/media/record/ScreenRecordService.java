/*
 * Runs a screen recording that writes a MediaProjection's video and, when one can be opened, a
 * single audio source into a muxer at a given file path. startRecord reads its settings from the
 * intent extras and stops any earlier projection. It then builds the muxer, a screen encoder
 * thread and an audio encoder thread, and starts the muxer. A one-second timer then counts
 * recordState up to durationLimit. Calling startRecord while a muxer exists stops the recording
 * instead, and a failed start reports code 1003 to the listener and tears down through stopRecord.
 */
package com.rallaria.pandora.srp.media.record;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;

import app.capture.encoder.BgmMixAudioEncoder;
import app.capture.encoder.MediaMuxerWrapper;
import app.media.MMPcmAudioSource;
import app.recorder.AudioSource;
import app.recorder.SystemAudioSource;
import app.capture.encoder.MediaScreenEncoder;
import app.screen.record.service.RecordService;
import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import app.util.AppContext;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Records the screen through a MediaProjection granted by the result code and intent passed to
 * startRecord. Muxer, encoder, timer and listener state live in RecordService, and every change to
 * that state holds stateLock.
 */
public class ScreenRecordService extends RecordService {
    private static final String TAG = "PSR ScreenRecordService";
    /**
     * Held as Object and cast to MediaProjection.Callback only inside LOLLIPOP checks; it is
     * non-null exactly while a callback is registered on mProjection.
     */
    private Object mMediaProjectionCB;
    private MediaProjection mProjection;
    private MediaProjectionManager mMediaProjectionManager;
    /**
     * Time the current projection was obtained; onStop uses it to ignore stops in the first 500
     * ms.
     */
    private long mStartTime = 0;

    /**
     * Leaves mMediaProjectionManager null until onCreate sets it, so startRecord must not run
     * before onCreate on this path.
     */
    public ScreenRecordService() {

    }

    /**
     * Fetches the manager from the given context here, because this path does not depend on
     * onCreate to set it.
     */
    public ScreenRecordService(Context context) {
        super(context);
        LogUtil.v(TAG, "ScreenRecordService start");
        mMediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    @Override
    public void startRecord(Intent intent) {
        synchronized (stateLock) {
            // A null recordSink means no recording is running; otherwise the else branch below
            // turns this call into a stop.
            if (recordSink == null) {
                String errorMessage = "";
                recording = false;

                // Missing extras give result code 0, bit rate and size 0, audio source and engine
                // type 1, and session -1.
                int resultCode = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_RESULT_CODE", 0);
                String videoFilePath = intent.getStringExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FILE_PATH");
                int videoBitRate = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_BIT_RATE", 0);
                int w = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_WIDTH", 0);
                int h = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_HEIGHT", 0);
                int audioSrc = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_SOURCE", 1);
                int audioEngineType = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_ENGINE_TYPE", 1);
                sessionId = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_TYPE", -1);

                logEncoderParams(videoBitRate, w, h, videoFilePath);

                try {
                    // The callback is unregistered before stop, so stopping the old projection
                    // here does not report an interruption, and the nulled field lets a fresh
                    // callback be registered below.
                    if (mProjection != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (mMediaProjectionCB != null) {
                                mProjection.unregisterCallback((MediaProjection.Callback) mMediaProjectionCB);
                                mMediaProjectionCB = null;
                            }
                        }
                        mProjection.stop();
                        mProjection = null;
                        LogUtil.i(TAG, "mProjection is closed!");
                    }

                    // The intent itself serves as the permission result data; a null projection
                    // means the grant could not be used.
                    mProjection = mMediaProjectionManager.getMediaProjection(resultCode, intent);
                    mStartTime = System.currentTimeMillis();
                    // Returning inside try still runs finally, where recording is false, so the
                    // listener gets 1003 with an empty message and stopRecord clears state.
                    if (mProjection == null) {
                        // failure is reported in the finally block
                        return;
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (mMediaProjectionCB == null) {
                            mMediaProjectionCB = new MediaProjection.Callback() {
                                @Override
                                public void onStop() {
                                    super.onStop();

                                    // Example: a projection stopped 300 ms after it was obtained
                                    // is ignored, while one stopped after 2000 ms reports result
                                    // 2, code 1006.
                                    long duration = System.currentTimeMillis() - mStartTime;
                                    if (recordListener != null && duration > 500) {
                                        recordListener.onRecordResult(2, 1006, "interrupted by other recorder");
                                    }
                                }
                            };
                            mProjection.registerCallback((MediaProjection.Callback) mMediaProjectionCB, null);
                        }
                    }

                    DisplayMetrics metrics = AppContext.context.getResources().getDisplayMetrics();
                    int density = metrics.densityDpi;
                    LogUtil.v(TAG, "startRecording:");
                    recordSink = new MediaMuxerWrapper(videoFilePath, renderCallback);
                    encoder = new MediaScreenEncoder(recordSink, encoderCallback, mProjection, w, h, density, videoBitRate);
                    encoder.startThread("GR-ScreenEncoder");

                    AudioSource recorder = null;
                    // MMPcmAudioSource is chosen only when game music is supported and both
                    // audioSrc and audioEngineType are 2; otherwise SystemAudioSource is used if
                    // KEY_SYSTEM_AUDIO (default true) allows, else no source.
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

                    // If no source exists or init returns false, the source is stopped and
                    // released and onAudioRecordFail is called, and the muxer still starts with
                    // video only.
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
                    // First tick after 1 s, then every second. With durationLimit 5000 the limit
                    // is 5 and the fifth tick cancels; integer division turns 2500 into 2, and
                    // anything under 1000 into 0, so the first tick cancels.
                    final Timer recordTimer = new Timer();
                    timer = recordTimer;
                    recordTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (stateLock) {
                                // A tick from a timer that stopRecord or a later start has
                                // replaced does nothing, so it cannot touch the newer timer or its
                                // count.
                                if (timer != recordTimer) {
                                    return;
                                }
                                recordState++;
                                if (recordState >= durationLimit / 1000) {
                                    timer.cancel();
                                    timer = null;
                                }
                            }
                        }
                    }, 1000, 1000);

                    // Set only after every step above succeeded; finally reads it to decide
                    // whether to report failure.
                    recording = true;
                } catch (IOException e) {
                    errorMessage = e.getMessage();
                    LogUtil.e(TAG, "startScreenRecord:", e);
                } catch (Exception e) {
                    errorMessage = e.getMessage();
                    LogUtil.e(TAG, "mMediaProjection stop fail:" + e.getMessage());
                } catch (Throwable e) {
                    // Errors are caught too, so finally always reports; getMessage may be null and
                    // is passed on as it is.
                    errorMessage = e.getMessage();
                } finally {
                    if (!recording) {
                        if (recordListener != null) {
                            recordListener.onRecordResult(1, 1003, errorMessage);
                        }
                        // stopRecord re-enters stateLock on the same thread and releases whatever
                        // was built before the failure.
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
            // Only the callback is removed here; mProjection itself is stopped and replaced at the
            // next startRecord.
            if (mProjection != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (mMediaProjectionCB != null) {
                        mProjection.unregisterCallback((MediaProjection.Callback) mMediaProjectionCB);
                        mMediaProjectionCB = null;
                    }
                }
            }
            if (recordSink != null) {
                // The muxer stops its encoders; the encoder field is then just dropped.
                recordSink.stopEncoders();
                recordSink = null;
            }

            if (encoder != null) {
                encoder = null;
            }
            // Cancelling stops further ticks; recordState keeps the count it reached.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    @Override
    public void pauseRecord() {
        synchronized (stateLock) {
            // Pause and resume do nothing while no recording is running.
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
    }
}
