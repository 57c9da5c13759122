/*
 * Feeds an already-rendered GL texture into an encoder input Surface on a dedicated worker thread.
 * Callers post work through one static blocking queue: three negative values are commands (build
 * the surfaces, release them, stop), and any other value is a texture id to draw. The worker takes
 * entries strictly in order, so a frame taken before the build command has run finds no window
 * surface and is skipped. The worker builds its EglCore from an EGLContext object read from
 * UserSettings, then blits each queued texture full-frame and swaps it to the encoder.
 */
package com.rallaria.pandora.srp.media.record;

import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.gles.EglCore;
import com.rallaria.pandora.srp.media.gles.FullFrameRect;
import com.rallaria.pandora.srp.media.gles.OffscreenSurface;
import com.rallaria.pandora.srp.media.gles.Texture2dProgram;
import com.rallaria.pandora.srp.media.gles.WindowSurface;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.util.concurrent.LinkedBlockingQueue;

public class GetRenderTextureData extends GetData{
    private static final String TAG = "PSR GetRenderTextureData";

    /**
     * run() checks for these three values first; any other queued value is treated as a texture
     * id.
     */
    private static final long CREATE_BIT_WIN_SURFACE = -1;
    private static final long RELEASE = -2;
    private static final long SHUT_DOWN = -3;

    private GetDataThread mGetDataThread;
    /**
     * Static, so the static worker class can reach it; each new instance replaces the listener for
     * every worker.
     */
    private static MediaEncoder.MediaEncoderListener mListener;

    /**
     * One queue for the whole class, shared by every instance and the worker thread; each
     * constructor clears leftovers from an earlier session.
     */
    private static final LinkedBlockingQueue<Long> mLBQ = new LinkedBlockingQueue<>();
    private long mTextureId = 0;

    public GetRenderTextureData(int width, int height, Surface surface, MediaEncoder.MediaEncoderListener listener) {
        mListener = listener;
        mGetDataThread = new GetDataThread(width, height,surface);
        // A stored id of 0, the default, keeps onPostRender from posting anything until
        // setCaptureTexture supplies a non-zero id.
        mTextureId = UserSettings.getLong(102202, 0);
        mLBQ.clear();
    }

    public void startGetDataThread() {
        try {
            // Thread.start throws if the thread was already started; that exception is only logged
            // here.
            if (mGetDataThread != null){
                mGetDataThread.start();
            }
        }catch (Exception e){
            LogUtil.e(TAG,e.getMessage());
        }
    }

    public void release() {
        // Clearing first discards pending frames and commands, so RELEASE is the next entry taken
        // instead of waiting behind queued draws.
        mLBQ.clear();
        mLBQ.offer(RELEASE);
    }

    public void shutdown() {
        mLBQ.offer(SHUT_DOWN);
    }

    public void createEncoderBlitWinSurface() {
        mLBQ.offer(CREATE_BIT_WIN_SURFACE);
    }

    public void onPostRender() {
        // An id of 0 means no capture texture, so nothing is queued; a non-zero id is offered once
        // per call.
        if (mTextureId != 0){
            mLBQ.offer(mTextureId);
        }
    }

    public void setCaptureTexture(long textureId) {
        this.mTextureId = textureId;
    }

    private static class GetDataThread extends Thread{
        private FullFrameRect mFullFrameBlit;
        private OffscreenSurface mOffscreenSurface;
        private WindowSurface mEncoderBlitWinSurface;
        private EglCore mEglCore;
        /**
         * Stays the identity matrix set in the constructor, so textures are drawn with no
         * coordinate transform.
         */
        private final float[] mTmpMatrix = new float[16];
        int mWidth;
        int mHeight;
        Surface mEncoderSurface;
        public GetDataThread(int width, int height, Surface encoderSurface) {
            mWidth = width;
            mHeight = height;
            mEncoderSurface = encoderSurface;

            Matrix.setIdentityM(mTmpMatrix, 0);
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // take() blocks until an entry arrives; an interrupt leaves the loop through
                    // the catch below.
                    long pointer = mLBQ.take();
                    if (pointer == CREATE_BIT_WIN_SURFACE) {
                        createEncoderBlitWinSurface();
                    } else if (pointer == RELEASE) {
                        release();
                    } else if (pointer == SHUT_DOWN) {
                        // Leaving the loop frees nothing; GL objects are freed only when RELEASE
                        // is taken.
                        break;
                    } else {
                        drawFrameToEncoderSurface(pointer);
                    }
                }
            }catch (InterruptedException e){
                LogUtil.d(TAG,"Error:" + e.getMessage());
            }
        }

        /**
         * Frees in reverse order of creation, with the EglCore last because the surfaces and
         * program were made with it; nulling each field lets createEncoderBlitWinSurface build
         * them again.
         */
        public void release() {
            if (mEncoderBlitWinSurface != null) {
                mEncoderBlitWinSurface.release();
                mEncoderBlitWinSurface = null;
            }

            if (mOffscreenSurface != null) {
                mOffscreenSurface.release();
                mOffscreenSurface = null;
            }

            if (mFullFrameBlit != null) {
                mFullFrameBlit.release(true);
                mFullFrameBlit = null;
            }

            if (mEglCore != null) {
                mEglCore.release();
                mEglCore = null;
            }
        }

        public void createEncoderBlitWinSurface() {
            // A non-null core means the surfaces already exist, so repeated build commands do
            // nothing until RELEASE nulls it.
            if (mEglCore != null) {
                return;
            }

            EGLContext eglContext = null;

            try {
                // A failed read or cast reports the offscreen-surface failure and leaves
                // everything unbuilt.
                eglContext = (EGLContext) UserSettings.getObject(102201);
            } catch (Exception e) {
                mListener.onOffScreenSurfaceFail();
                LogUtil.e(TAG, e.getMessage());
                return;
            }

            try {
                mEglCore = new EglCore(eglContext, 3);
                mOffscreenSurface = new OffscreenSurface(mEglCore, mWidth, mHeight);
            } catch (Exception e) {
                mListener.onOffScreenSurfaceFail();
                LogUtil.e(TAG, e.getMessage());
                return;
            }

            try {
                if (mOffscreenSurface != null) {
                    // A context must be current before the program is compiled, so the offscreen
                    // surface is made current first.
                    mOffscreenSurface.makeCurrent();

                    mFullFrameBlit = new FullFrameRect(
                            new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));

                    mEncoderBlitWinSurface = new WindowSurface(mEglCore, mEncoderSurface, false);
                }
            } catch (Exception e) {
                mListener.onCreateWindowSurfaceFail();

                return;
            }

            // Reached only when every step above succeeded; each failure returns after its own
            // callback, so a build that passes the guard fires one callback.
            mListener.onStartSuccess();

        }

        public void drawFrameToEncoderSurface(long textureId) {
            try {
                // Frames taken before the build command or after RELEASE are skipped here.
                if (mEncoderBlitWinSurface != null) {
                    mEncoderBlitWinSurface.makeCurrent();

                    GLES20.glViewport(0, 0, mWidth, mHeight);

                    // Ids travel through the queue as long and are narrowed to int, the GL
                    // texture-name type.
                    mFullFrameBlit.drawFrame((int) textureId, mTmpMatrix);

                    // Frames are stamped with the moment they are drawn, not when they were
                    // rendered.
                    mEncoderBlitWinSurface.setPresentationTime(System.nanoTime());

                    mEncoderBlitWinSurface.swapBuffers();
                }
            }catch (Exception e) {
                LogUtil.e(TAG, e.getMessage());
            }
        }
    }
}
