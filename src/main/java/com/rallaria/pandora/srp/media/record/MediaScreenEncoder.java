/*
 * Records the screen by mirroring a MediaProjection virtual display into a MediaCodec "video/avc"
 * encoder surface, going through a GetScreenData helper when a watermark is enabled. prepare
 * starts the encoder and a capture thread, then blocks until the virtual display can be created.
 * With a watermark it waits on GetScreenData's lock and targets the helper's surface. Without one
 * it waits for the capture thread's signal on mSyncProjectReleaseLock and targets the encoder
 * surface directly. The capture thread paces frameAvailableSoon calls at the configured rate and,
 * once capture ends, releases the display, stops the projection and wakes any waiter.
 */
package com.rallaria.pandora.srp.media.record;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.view.Surface;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;

/**
 * 使用MediaProjection 得到一个Surface 录制屏幕的Encoder类
 */
public class MediaScreenEncoder extends MediaVideoEncoderBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "PSR MediaScreenEncoder";
    private final int mDensity;
    private Surface mSurface;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mDisplay;
    private GetScreenData mGetScreenData;
    protected static final int FRAME_RATE = 30;
    private static final String MIME_TYPE = "video/avc";
    /**
     * True when the watermark string setting is non-empty or the default settings enable it. It is
     * fixed at construction and chooses which virtual display path is used.
     */
    private boolean mIsEnableWaterMask;
    /**
     * Read from settings with a default of 30 and used only for the tick interval; the encoder
     * itself is configured with FRAME_RATE.
     */
    private int mFrameRate;
    //捕获线程已发出通知（受mSyncProjectReleaseLock保护）
    private boolean mProjectionNotified;
    //同步MediaProjection的使用与释放
    public static final Object mSyncProjectReleaseLock = new Object();

    public MediaScreenEncoder(final MediaMuxerWrapper muxer, final MediaEncoderListener listener, final MediaProjection mediaProjection, final int width, final int height, final int density, final int codecId) {
        super(muxer, listener, width, height, codecId);
        mMediaProjection = mediaProjection;
        mDensity = density;
        String strWaterMask = UserSettings.getString(100018);
        boolean bEnableWatermask  = DefaultSettings.getInstance().getEnableWaterMask();
        mIsEnableWaterMask = !strWaterMask.isEmpty() || bEnableWatermask;
        mFrameRate =  UserSettings.getInt(100025, FRAME_RATE);
    }

    @Override
    void prepare() throws IOException {
        // The codec is started before the thread, so the encoder surface is live before any
        // display mirrors into it.
        mSurface = prepareSurfaceEncoder(MIME_TYPE, FRAME_RATE);
        mMediaCodec.start();
        // Set before the thread starts so that its loop runs.
        mIsCapturing = true;
        new Thread(mScreenCaptureTask, "GR-ScreenCaptureThread").start();
        //有水印的话，使用GetScreenData提供的surface
        if(mIsEnableWaterMask) {
            // wait gives up the lock and returns on a notify. Any exception here, including one
            // from createVirtualDisplay, is reported as a virtual display failure.
            synchronized (GetScreenData.mSyncLock) {
                try {
                    //等待获取屏幕surface
                    GetScreenData.mSyncLock.wait();

                    //绑定虚拟显示设备和MediaProjection Surface
                    mDisplay = mMediaProjection.createVirtualDisplay("Capturing Display", mWidth, mHeight, mDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mGetScreenData.getSurface(), null, null);
                    LogUtil.d(TAG, "mediaProjection surface set");
                } catch (Exception ex) {
                    mListener.onCreateVirtualDisplayFail();
                    LogUtil.e(TAG, "createVirtualDisplay failed.");
                }
            }
        } else {

            //等待录制线程通知后再创建虚拟显示设备
            synchronized (mSyncProjectReleaseLock) {
                try {
                    // The flag makes the handshake independent of order: if the capture thread has
                    // already signalled, or already finished, prepare skips the wait instead of
                    // waiting for a notify that has already happened.
                    if (!mProjectionNotified) {
                        mSyncProjectReleaseLock.wait();
                    }
                    // Without a watermark the display mirrors straight into the encoder surface.
                    mDisplay = mMediaProjection.createVirtualDisplay("Capturing Display", mWidth, mHeight, mDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mSurface, null, null);
                } catch (Exception ex) {
                    mListener.onCreateVirtualDisplayFail();
                }
            }
        }
    }

    @Override
    void stopRecording() {
        super.stopRecording();
        mIsCapturing = false;
    }

    @Override
    public void onPostRender() {
    }

    /**
     * @see MediaScreenEncoder#mScreenCaptureTask task to capture screen image and write to encoder
     * 通过MediaProjection录制屏幕
     */
    private final Runnable mScreenCaptureTask = new Runnable() {
        @Override
        public void run() {

            while (mIsCapturing) {
                synchronized (mSync) {
                    // While paused, the thread blocks until mSync is notified; an interrupt ends
                    // the outer loop.
                    if (mIsCapturing && !mRequestStop && mRequestPause) {
                        try {
                            mSync.wait();
                        } catch (final InterruptedException e) {
                            break;
                        }
                        continue;
                    }
                }
                if (mIsCapturing && !mRequestStop && !mRequestPause) {
                    if (mIsEnableWaterMask) {
                        // Created once, on the first unpaused pass, from the projection and the
                        // encoder surface; only the watermark path uses it.
                        if(mGetScreenData == null) {
                            mGetScreenData = new GetScreenData(mMediaProjection, mWidth, mHeight, mDensity, mSurface, mListener);
                            mGetScreenData.startGetDataThread();
                            //创建虚拟显示设备和虚拟窗口surface， 失败无法获取图像数据
                            mGetScreenData.createVirtualDisplay();
                        }
                    } else { //没有添加水印，就直接录制buffer了
                        //通知创建虚拟显示设备
                        synchronized (mSyncProjectReleaseLock) {
                            // Set and notified on every unpaused pass, though prepare needs only
                            // the first. This also means onStartSuccess is reported again after
                            // each resume.
                            mProjectionNotified = true;
                            mSyncProjectReleaseLock.notify();
                        }
                        mListener.onStartSuccess();
                    }
                    // Integer division: 30 fps gives 33 ms between ticks. The setting must be
                    // positive.
                    int nTimerSpan = 1000 / mFrameRate;
                    while (mIsCapturing && !mRequestStop && !mRequestPause && !mIsEOS) {
                        synchronized (mSync) {
                            try {
                                // wait gives up mSync between ticks; any exception ends the tick
                                // loop.
                                mSync.wait(nTimerSpan);
                                frameAvailableSoon();
                            } catch (Exception e) {
                                break;
                            }
                        }
                    }
                    //暂停时更新 直到获取到最后一帧画面
                    frameAvailableSoon();

                    // 如果确定停止录制, 则释放相关对象
                    if (mIsEnableWaterMask && mRequestStop) {
                        // release all related objects
                        mGetScreenData.release();
                    }
                }
            }
            // Reached only after the outer loop ends, so pausing never shuts down the helper, the
            // display or the projection.
            if (mIsEnableWaterMask && mGetScreenData != null) {
                mGetScreenData.shutdown();
            }

            //释放projection，无论成功与否都通知等待的线程
            try {
                if (mDisplay != null) {
                    mDisplay.release();
                }
                if (mMediaProjection != null) {
                    mMediaProjection.stop();
                    mMediaProjection = null;
                }
            } catch (Exception ex) {
                LogUtil.e(TAG, "mMediaProjection stop fail:" + ex.getMessage());
            } finally {
                // In finally, so a prepare still waiting is released even if teardown throws or
                // capture ended before the first signal. notifyAll wakes every waiter.
                synchronized (mSyncProjectReleaseLock) {
                    mProjectionNotified = true;
                    mSyncProjectReleaseLock.notifyAll();
                }
            }
        }
    };



}
