/*
 * Records a game's OpenGL output. On each onPostRender call it blits the game's current draw
 * surface into a surface owned by a GetSurfaceData helper, which is given the "video/avc"
 * encoder's input surface. prepare starts the encoder and a capture thread; the thread creates the
 * helper on its first unpaused pass and then paces frameAvailableSoon calls. The blit environment
 * is built lazily inside onPostRender from the EGL state current on the calling thread, so
 * onPostRender must run where the game's context is current. mBlitLock keeps that render-side work
 * apart from the capture thread's teardown of the blit context and surface.
 */
package com.rallaria.pandora.srp.media.record;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES30;
import android.view.Surface;

import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;

/**
 * H.264 Hardware game gl surface ---> Android MediaCodec encoder
 */
public class MediaSurfaceEncoder extends MediaVideoEncoderBase {
    private static final String TAG = "PSR MediaSurfaceEncoder";

    /**
     * Created on the capture thread. Until it exists and has a surface, PrepareBlitEnv returns
     * without marking itself prepared, so setup is retried on the next onPostRender.
     */
    private GetSurfaceData mGetSurfaceData;

    //底层创建
    private EGLContext mGameContext = EGL14.EGL_NO_CONTEXT;
    /**
     * The game's EGL state, read from the calling thread in PrepareBlitEnv and restored after each
     * blit.
     */
    private EGLSurface mGameDrawSurface = EGL14.EGL_NO_SURFACE;
    private EGLSurface mGameReadSurface = EGL14.EGL_NO_SURFACE;
    private EGLDisplay mGameDisplay = EGL14.EGL_NO_DISPLAY;

    /**
     * Blit state on the default display. The context shares objects with the game context, and the
     * window surface wraps the helper's surface.
     */
    private EGLDisplay mBlitDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLSurface mBlitSurface = EGL14.EGL_NO_SURFACE;
    private EGLContext mBlitContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig mBlitConfig = null;
    /**
     * Size of the game's draw surface, used as the source rectangle of the blit.
     */
    private int  mGameDrawWidth = 0;
    private int  mGameDrawHeight = 0;
    private Surface mEncoderSurface = null;
    /**
     * Held by onPostRender and by the capture thread's teardown, so a blit never uses a context or
     * surface while it is being destroyed.
     */
    private final Object mBlitLock = new Object();
    /**
     * Set on every exit of PrepareBlitEnv except the already-prepared and no-surface-yet returns.
     * A failed setup is therefore reported once and not retried.
     */
    boolean isPrepared = false;
    /**
     * Number of onPostRender calls still to skip after a pause; it is counted down in
     * onPostRender.
     */
    int dropFrame = 0;

    public MediaSurfaceEncoder(final MediaMuxerWrapper muxer, final MediaEncoderListener listener, final int width, final int height, final int codecId) {
        super(muxer, listener, width, height, codecId);
    }

    private static final String MIME_TYPE = "video/avc";
    /**
     * Setting with a default of 30, used only for the tick interval; the encoder is configured
     * with 30 directly.
     */
    private final int mFrameRate = UserSettings.getInt(100025, 30);

    @Override
    void prepare() throws IOException {
        // The codec is started before the capture thread exists, so the surface handed to
        // GetSurfaceData is already live.
        mEncoderSurface = prepareSurfaceEncoder(MIME_TYPE, 30);
        mMediaCodec.start();
        mIsCapturing = true;
        new Thread(mSurfaceCaptureTask, "GR-SurfaceCaptureThread").start();
    }

    private final Runnable mSurfaceCaptureTask = new Runnable() {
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
                    if (mGetSurfaceData == null) {
                        // Given the encoder surface. The helper's own surface, read by
                        // PrepareBlitEnv, becomes the blit target.
                        mGetSurfaceData = new GetSurfaceData(mWidth, mHeight, mEncoderSurface, mListener);
                        mGetSurfaceData.startGetDataThread();
                        mGetSurfaceData.createVirtualDisplay();
                    }
                    // Integer division: 30 fps gives 33 ms between ticks and 60 gives 16 ms.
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

                    // Only on stop; a pause leaves the helper in place for resuming.
                    if (mRequestStop) {
                        mGetSurfaceData.release();
                    }

                }
            }

            if (mGetSurfaceData != null) {
                mGetSurfaceData.shutdown();
            }
            // The blit surface and context are destroyed and the handles reset here. isPrepared is
            // left true, so PrepareBlitEnv does nothing on a later start of this instance.
            synchronized (mBlitLock) {
                // Only handles that were created here are destroyed. The game handles are just
                // reset, because they were read from the current thread rather than created by
                // this class.
                if (mBlitSurface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(mBlitDisplay, mBlitSurface);
                }
                if (mBlitContext != EGL14.EGL_NO_CONTEXT) {
                    EGL14.eglDestroyContext(mBlitDisplay, mBlitContext);
                }
                mGameContext = EGL14.EGL_NO_CONTEXT;
                mGameDrawSurface = EGL14.EGL_NO_SURFACE;
                mGameReadSurface = EGL14.EGL_NO_SURFACE;
                mGameDisplay = EGL14.EGL_NO_DISPLAY;

                mBlitSurface = EGL14.EGL_NO_SURFACE;
                mBlitContext = EGL14.EGL_NO_CONTEXT;
                mBlitDisplay = EGL14.EGL_NO_DISPLAY;
                mBlitConfig = null;
            }
        }
    };

    private void PrepareBlitEnv() {

        if (isPrepared) {
            return;
        }
        if (mGetSurfaceData == null || mGetSurfaceData.getSurface() == null) {
            return;
        }

        // Captures whatever EGL state is current on the calling thread. This is the game's state
        // only if onPostRender runs on its render thread with its context current.
        mGameContext = EGL14.eglGetCurrentContext();
        mGameDrawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        mGameReadSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        mGameDisplay = EGL14.eglGetCurrentDisplay();
        if (mGameContext == null || mGameDrawSurface == null || mGameReadSurface == null || mGameDisplay == null) {
            mListener.onGetGameEGLSurfaceFail();
            isPrepared = true;
            return;
        }

        int[] nRet = new int[1];
        // Example: a 1920x1080 game surface with a 1280x720 encoder size gives a source rectangle
        // of 1920x1080, which the blit scales down to 1280x720.
        EGL14.eglQuerySurface(mGameDisplay, mGameDrawSurface, EGL14.EGL_WIDTH, nRet, 0);
        mGameDrawWidth = nRet[0];
        EGL14.eglQuerySurface(mGameDisplay, mGameDrawSurface, EGL14.EGL_HEIGHT, nRet, 0);
        mGameDrawHeight = nRet[0];

        //获得默认设备， 用于与虚拟surface blit
        mBlitDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (mBlitDisplay == EGL14.EGL_NO_DISPLAY) {
            mListener.onGetDefaultDisplayFail();
            isPrepared = true;
            return;
        }
        int[] version = new int[2];
        // Writes the major version to index 0 and the minor version to index 1 of the same array.
        if (!EGL14.eglInitialize(mBlitDisplay, version, 0, version, 1)) {
            //创建失败回调
            mListener.onInitializeDisplayFail();
            isPrepared = true;
            return;
        }

        //获得BlitContext
        EGLConfig config = null;
        // A GLES 3 context sharing objects with the game context is tried first. Success is judged
        // by eglGetError right after creation.
        if ((config = getConfig(3)) != null) {

            int[] attrib_list = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE};
            EGLContext ctx = EGL14.eglCreateContext(mBlitDisplay, config, mGameContext, attrib_list, 0);
            if (EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
                mBlitConfig = config;
                mBlitContext = ctx;
            }
        }

        // try to create context 2
        if (mBlitContext == EGL14.EGL_NO_CONTEXT && (config = getConfig(2)) != null) {
            int[] attrib_list = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            EGLContext ctx = EGL14.eglCreateContext(mBlitDisplay, config, mGameContext, attrib_list, 0);
            if (EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
                mBlitConfig = config;
                mBlitContext = ctx;
            }
        }

        // if success, create surface next
        if (mBlitContext == EGL14.EGL_NO_CONTEXT) {
            mListener.onCreateContextFail();
            isPrepared = true;
            return;
        }

        //绑定BlitSurface
        try {
            int[] surfaceAttribs = {EGL14.EGL_NONE};
            // Window surface over the helper's surface, using the chosen config. A thrown
            // exception is reported as a window surface failure and leaves the surface unset.
            mBlitSurface = EGL14.eglCreateWindowSurface(mBlitDisplay, mBlitConfig, mGetSurfaceData.getSurface(), surfaceAttribs, 0);
            LogUtil.e(TAG, " BlitSurface Create Success ");
        } catch (Exception e) {
            mBlitSurface = EGL14.EGL_NO_SURFACE;
            mListener.onCreateWindowSurfaceFail();
            isPrepared = true;
            return;
        }

        isPrepared = true;
    }

    /**
     * Copies the game draw surface's config ID and asks the blit display for the one config with
     * that ID, so the blit context matches the game's config. If no config matches, numConf is 0,
     * configs[0] stays null and null is returned.
     */
    private EGLConfig getConfig(int nVersion) {
        int[] attribList = new int[1];
        EGL14.eglQuerySurface(mGameDisplay, mGameDrawSurface, EGL14.EGL_CONFIG_ID, attribList, 0);

        int[] attrib_list = new int[3];
        attrib_list[0] = EGL14.EGL_CONFIG_ID;
        attrib_list[1] = attribList[0];
        attrib_list[2] = EGL14.EGL_NONE;

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConf = new int[1];
        if (!EGL14.eglChooseConfig(mBlitDisplay, attrib_list, 0, configs, 0, 1, numConf, 0)) {
            return null;
        }

        return configs[0];
    }

    @Override
    public void pauseRecording() {
        super.pauseRecording();
        // onPostRender returns early while paused, so this count is spent after resume: the first
        // five calls that reach the check skip their blit.
        dropFrame = 5;
    }

    @Override
    public void onPostRender() {
        synchronized (mBlitLock) {
            // Nothing is set up or drawn while paused or stopping.
            if (mRequestPause || mRequestStop) {
                return;
            }

            PrepareBlitEnv();
            if (mBlitSurface == EGL14.EGL_NO_SURFACE) {
                return;
            }

            if (dropFrame > 0) {
                dropFrame--;
                return;
            }

            // switch to blit context
            if (!EGL14.eglMakeCurrent(mBlitDisplay, mBlitSurface, mGameDrawSurface, mBlitContext)) {
                return;
            }

            // clear screen for letterboxing
            GLES30.glClearColor(0, 0, 0, 1);
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);

            // blit to encoder surface
            GLES30.glBlitFramebuffer(0, 0, mGameDrawWidth, mGameDrawHeight, 0, 0, mWidth, mHeight, GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_LINEAR);

            // flush
            EGL14.eglSwapBuffers(mBlitDisplay, mBlitSurface);

            // switch back to game context
            EGL14.eglMakeCurrent(mGameDisplay, mGameDrawSurface, mGameReadSurface, mGameContext);
        }

    }

}
