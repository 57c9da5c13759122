package com.rallaria.pandora.srp.media.record;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.rallaria.pandora.nsr.RecordService;
import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Records the screen through a MediaProjection granted by the result code and intent passed to
 * startRecord. Muxer, encoder, timer and listener state live in RecordService, and every change to
 * that state holds sSync.
 */
public class ScreenRecordService extends RecordService {
    private static final String TAG = "PSR ScreenRecordService";
    private Object mMediaProjectionCB;
    private MediaProjection mProjection;
    private MediaProjectionManager mMediaProjectionManager;
    private long mStartTime = 0;

    /**
     * Used when the system creates the service; the projection manager is then fetched in
     * onCreate.
     */
    public ScreenRecordService() {

    }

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
        // A call while a muxer exists stops the current recording instead of starting another, so
        // startRecord acts as a toggle.
        synchronized (sSync) {
            if (mMuxer == null) {
                String errorMessage = "";

                int resultCode = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_RESULT_CODE", 0);
                String videoFilePath = intent.getStringExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FILE_PATH");
                int videoBitRate = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_BIT_RATE", 0);
                int w = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_WIDTH", 0);
                int h = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_HEIGHT", 0);
                int audioSrc = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_SOURCE", 1);
                int audioEngineType = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_ENGINE_TYPE", 1);
                mType = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_TYPE", -1);

                logVideoConfig(videoBitRate, w, h, videoFilePath);

                try {
                    // A projection left over from an earlier recording is stopped here. Its
                    // callback is removed first so that its onStop does not report an interruption
                    // against the new session.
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

                    mProjection = mMediaProjectionManager.getMediaProjection(resultCode, intent);
                    // Stamped right after the projection is granted, so onStop measures time from
                    // this point.
                    mStartTime = System.currentTimeMillis();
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

                                    // Stops within 500 ms of start are not reported. For example,
                                    // a stop 300 ms after mStartTime is silent, while one at 600
                                    // ms reports code 1006.
                                    long duration = System.currentTimeMillis() - mStartTime;
                                    if (mSRListener != null && duration > 500) {
                                        mSRListener.onRecordResult(2, 1006, "interrupted by other recorder");
                                    }
                                }
                            };
                            mProjection.registerCallback((MediaProjection.Callback) mMediaProjectionCB, null);
                        }
                    }

                    DisplayMetrics metrics = SRCommon.getContext().getResources().getDisplayMetrics();
                    int density = metrics.densityDpi;
                    LogUtil.v(TAG, "startRecording:");
                    mMuxer = new MediaMuxerWrapper(videoFilePath, mMediaMuxerListener);
                    mMediaEncoder = new MediaScreenEncoder(mMuxer, mMediaEncoderListener, mProjection, w, h, density, videoBitRate);
                    mMediaEncoder.start("GR-ScreenEncoder");

                    AudioRecorder recorder = null;
                    // Wwise capture needs the in-game music setting plus audio source 2 and engine
                    // type 2. Otherwise system audio is used when user setting 100027 is on, which
                    // defaults to true.
                    boolean wwiseOpen = DefaultSettings.getInstance().getSupportMusicInGame();
                    if (wwiseOpen && audioSrc == 2
                            && audioEngineType == 2) {
                        recorder = new WwiseAudioRecorder();
                        LogUtil.i(TAG, "use wwise audio recorder");
                    }
                    boolean audioEnable = UserSettings.getBoolean(100027, true);
                    if (audioEnable && recorder == null) {
                        recorder = new SystemAudioRecord();
                    }

                    // A recorder that fails init is stopped and released, and the listener is told
                    // audio failed. Recording then goes on with video only.
                    if (recorder != null && recorder.init()) {
                        new MediaAudioEncoder(mMuxer, mMediaEncoderListener, recorder).start("GR-AudioEncoder");
                    } else {
                        if (recorder != null) {
                            recorder.stop();
                            recorder.release();
                        }
                        mMediaEncoderListener.onAudioRecordFail();
                    }
                    // Prepared and started only after the video encoder and any audio encoder have
                    // been built on this muxer.
                    mMuxer.prepare();
                    mMuxer.startRecording();

                    // count recorded seconds until the minimum duration is reached
                    mDurationS = 0;
                    mTimer = new Timer();
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mDurationS++;
                            // Integer division: a minimum of 2500 ms cancels the timer after 2
                            // ticks, and 3000 ms after 3.
                            if (mDurationS >= mDefaultMinDurationMS / 1000) {
                                mTimer.cancel();
                                mTimer = null;
                            }
                        }
                    }, 1000, 1000);

                    mIsMuxerSuccess = true;
                } catch (IOException e) {
                    // getMessage may return null, and that value is what the failure report
                    // carries.
                    errorMessage = e.getMessage();
                    LogUtil.e(TAG, "startScreenRecord:", e);
                } catch (Exception e) {
                    errorMessage = e.getMessage();
                    LogUtil.e(TAG, "mMediaProjection stop fail:" + e.getMessage());
                } catch (Throwable e) {
                    errorMessage = e.getMessage();
                } finally {
                    // On failure, code 1003 is reported and stopRecord clears whatever muxer,
                    // encoder or timer was already built.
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
            // Only the callback is removed here. The projection stays until the next startRecord
            // stops it, and without its callback a later stop reports no 1006.
            if (mProjection != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (mMediaProjectionCB != null) {
                        mProjection.unregisterCallback((MediaProjection.Callback) mMediaProjectionCB);
                        mMediaProjectionCB = null;
                    }
                }
            }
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
    }
}
