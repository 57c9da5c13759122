/*
 * Records video by feeding a MediaCodec "video/avc" encoder whose input surface is created on a
 * dedicated capture thread. prepare only marks capturing and starts that thread. The thread sets
 * up the codec under the shared lock and lazily builds a GetRenderTextureData helper around the
 * encoder surface. It then calls frameAvailableSoon at the configured frame rate until stop, pause
 * or end of stream. onPostRender and setCaptureTexture pass render-side calls to the helper only
 * while capturing and once the helper exists, so calls made before the thread creates it are
 * dropped.
 */
package com.rallaria.pandora.srp.media.record;

import android.view.Surface;

import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;

/**
 * 从渲染纹理获取画面录制的Encoder类
 */
public class MediaRenderTextureEncoder extends MediaVideoEncoderBase {
    private static final String TAG = "PSR MediaRenderTextureEncoder";
    /**
     * Static, so one lock is shared by every instance of this class. The capture thread waits on
     * it and release holds it, so base release cannot interleave with codec start or codec
     * teardown.
     */
    public static final Object mSync = new Object();
    private Surface mEncoderSurface;
    protected static final int FRAME_RATE = 30;
    private static final String MIME_TYPE = "video/avc";
    /**
     * Setting read with a default of 30. It sets both the encoder frame rate and the tick
     * interval, and it must be positive because the interval divides 1000 by it.
     */
    private int mFrameRate = UserSettings.getInt(100025, FRAME_RATE);
    private GetRenderTextureData mGetRenderTextureData;

    public MediaRenderTextureEncoder(final MediaMuxerWrapper muxer, final MediaEncoderListener listener, final int width, final int height, final int codecId) {
        super(muxer, listener, width, height, codecId);
    }

    @Override
    void prepare() throws IOException {
        // Set before the thread starts so that its outer loop is entered. A codec setup failure is
        // reported through the listener from the thread, not thrown from here.
        mIsCapturing = true;
        new Thread(mScreenCaptureTask, "GR-ScreenCaptureThread").start();
    }

    @Override
    void stopRecording() {
        super.stopRecording();
        mIsCapturing = false;
    }

    @Override
    public void onPostRender() {
        if (mIsCapturing && mGetRenderTextureData != null) {
            mGetRenderTextureData.onPostRender();
        }
    }

    @Override
    public void setCaptureTexture(long lTexture) {
        if(mIsCapturing && mGetRenderTextureData != null) {
            mGetRenderTextureData.setCaptureTexture(lTexture);
        }
    }

    /**
     * @see MediaRenderTextureEncoder#mScreenCaptureTask task to capture render texture image and write to encoder
     * 通过渲染纹理录制画面
     */
    private final Runnable mScreenCaptureTask = new Runnable() {
        @Override
        public void run() {
            try {
                synchronized (mSync) {
                    // Runs under mSync so a concurrent release cannot see a half-started codec. On
                    // IOException the listener is told and the thread ends without entering the
                    // loop.
                    mEncoderSurface = MediaRenderTextureEncoder.this.prepareSurfaceEncoder(MIME_TYPE, mFrameRate);
                    mMediaCodec.start();
                }
            } catch (final IOException e) {
                e.printStackTrace();
                mListener.onOffScreenSurfaceFail();
                return;
            }
            while (mIsCapturing) {
                synchronized (mSync) {
                    // While paused, the thread blocks until something notifies mSync; an interrupt
                    // ends the outer loop.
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
                    if (mGetRenderTextureData == null) {
                        // Created once, on the first unpaused pass, with the encoder surface as
                        // its output.
                        mGetRenderTextureData = new GetRenderTextureData(mWidth, mHeight, mEncoderSurface, mListener);
                        mGetRenderTextureData.startGetDataThread();
                        mGetRenderTextureData.createEncoderBlitWinSurface();
                    }
                    // Integer division: 30 fps gives 33 ms between ticks and 60 gives 16 ms.
                    int nTimerSpan = 1000 / mFrameRate;
                    while (mIsCapturing && !mRequestStop && !mRequestPause && !mIsEOS) {
                        synchronized (mSync) {
                            try {
                                // wait gives up mSync during the delay, so other threads can take
                                // the lock between ticks; any exception ends the tick loop.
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
                    if (mRequestStop) {
                        // release all related objects
                        mGetRenderTextureData.release();
                    }
                }
                // A pause leaves both the helper and the codec alive for resuming. Stop, or
                // leaving the tick loop without a pause (capture ended or end of stream), shuts
                // them down.
                if (mGetRenderTextureData != null && (mRequestStop || !mRequestPause)) {
                    mGetRenderTextureData.shutdown();
                }

                synchronized (mSync) {
                    // The null check, together with nulling the field, lets this block act at most
                    // once per codec. If stop throws, release is still attempted.
                    if (mMediaCodec != null && (mRequestStop || !mRequestPause)) {
                        try {
                            mMediaCodec.stop();
                            mMediaCodec.release();
                            mMediaCodec = null;
                        } catch (Exception ex) {

                            if (mMediaCodec != null) {
                                mMediaCodec.release();
                            }
                            mMediaCodec = null;
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void release() {
        LogUtil.e(TAG, "release");
        synchronized (mSync) {
            super.release();
        }
    }
}
