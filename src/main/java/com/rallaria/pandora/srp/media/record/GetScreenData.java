/*
 * Captures frames through a SurfaceTexture and copies them, throttled and watermarked, into an
 * encoder input Surface. All GL work runs on a Looper thread: startGetDataThread starts it and
 * blocks until its handler exists, while createVirtualDisplay, release and shutdown only post
 * messages to it, so they must follow startGetDataThread. Handling the create message builds an
 * EglCore, an external texture and the SurfaceTexture, then exposes a Surface over it through
 * getSurface. Each frame that reaches that texture triggers frameAvailableSoon, which decides
 * whether to draw it to the encoder window surface. The create handler notifies mSyncLock when it
 * finishes, whether it succeeded or not.
 */
package com.rallaria.pandora.srp.media.record;

import android.graphics.SurfaceTexture;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.gles.EglCore;
import com.rallaria.pandora.srp.media.gles.FullFrameRect;
import com.rallaria.pandora.srp.media.gles.OffscreenSurface;
import com.rallaria.pandora.srp.media.gles.Texture2dProgram;
import com.rallaria.pandora.srp.media.gles.WindowSurface;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.lang.ref.WeakReference;

public class GetScreenData{
    private static final String TAG = "PSR GetScreenData";
    private static final boolean DEBUG = false;
    private GetDataThread mGetDataThread;
    /**
     * Notified once each time the create message finishes, on success or failure, so a thread
     * waiting on it can then read getSurface.
     */
    public static final Object mSyncLock = new Object();

    /**
     * Static and written by the worker thread; it is null until the create message has run, and
     * null again after release.
     */
    private static Surface mSurface;
    public GetScreenData(MediaProjection mediaProjection, int width, int height, int density, Surface encoderSurface,
                         MediaEncoder.MediaEncoderListener listener){
        mGetDataThread = new GetDataThread(mediaProjection,width, height, density,encoderSurface, listener);
        // Frame rate from settings, 30 by default; a stored 0 makes the division below throw
        // ArithmeticException.
        int frameRate = UserSettings.getInt(100025, (int)30);
        // Stores the minimum gap between drawn frames in microseconds, for example 1000000 / 30 =
        // 33333 at 30 fps.
        mFrameRate = 1000000 / frameRate;
    }

    /**
     * Static, so each constructor overwrites it and the latest instance sets the interval used by
     * every worker thread.
     */
    private static int mFrameRate = 30;

    public Surface getSurface(){
        return mSurface;
    }

    public void startGetDataThread() {
        if(mGetDataThread!=null){
            mGetDataThread.start();
            // Blocks the caller until run() has created the handler, so the getHandler calls in
            // the methods below do not throw.
            mGetDataThread.waitUntilReady();
        }
    }

    public void createVirtualDisplay(){
        LogUtil.d(TAG, "createVirtualDisplay");
        // Only posts the request; the surfaces are built later on the worker thread.
        GetDataThread.GetDataHandler handler = mGetDataThread.getHandler();
        handler.sendMessage(handler.obtainMessage(GetDataThread.GetDataHandler.MSG_CREATE_VIRTUAL_DISPLAY));
    }


    public void release(){
        LogUtil.d(TAG, "release");

        // Cleared at once on the caller's thread, so frames handled before the release message
        // runs are drawn again instead of skipped.
        dropFrame = false;
        GetDataThread.GetDataHandler handler = mGetDataThread.getHandler();
        handler.sendMessage(handler.obtainMessage(GetDataThread.GetDataHandler.MSG_RELEASE));
    }

    public void shutdown(){
        LogUtil.d(TAG, "shutdown");
        GetDataThread.GetDataHandler handler = mGetDataThread.getHandler();
        handler.sendMessage(handler.obtainMessage(GetDataThread.GetDataHandler.MSG_SHUTDOWN));

        // Wait for thread to quit before continuing.
        try {
            // MSG_SHUTDOWN quits the looper, and join returns once run() has cleared its state and
            // exited; an interrupt ends the wait early with only a warning.
            mGetDataThread.join();
        } catch (InterruptedException ie) {
            LogUtil.w(TAG, "Encoder thread join() was interrupted", ie);
        }
    }

    private static class GetDataThread extends Thread {

        int mWidth;
        int mHeight;
        int mDensity;

        /**
         * Guards mReady and mHandler, which are shared between the calling thread and the worker
         * thread.
         */
        private final Object mLock = new Object();
        private volatile boolean mReady = false;
        private GetDataHandler mHandler;
        private SurfaceTexture mSurfaceTexture;
        private int mTextureId;
        private WaterMarkTexture mWaterMarkTexture;


        MediaProjection mMediaProjection;
        private VirtualDisplay mDisplay;
        private FullFrameRect mFullFrameBlit;
        private OffscreenSurface mOffscreenSurface;
        private WindowSurface mEncoderSurface;
        private EglCore mEglCore;

        private final float[] mTmpMatrix = new float[16];


        protected final MediaEncoder.MediaEncoderListener mListener;
        private static final long TIME_RANGE = 20 * 1000;
        private long mLastFrameTime = 0;
        private boolean hasDropFirst = true;
        public GetDataThread(MediaProjection mediaProjection,int width, int height, int density, Surface encoderSurface,
                             MediaEncoder.MediaEncoderListener listener){
            mListener = listener;
            mMediaProjection = mediaProjection;
            mWidth = width;
            mHeight = height;
            mDensity = density;

            mInputSurface = encoderSurface;
        }

        Surface mInputSurface;

        @Override
        public void run() {
            // The looper must be prepared on this thread before the handler is created, so that
            // the handler's messages are handled here.
            Looper.prepare();
            mHandler = new GetDataHandler(this);
            LogUtil.d(TAG, "thread ready");
            synchronized (mLock) {
                mReady = true;
                mLock.notify();    // signal waitUntilReady()
            }

            // Handles messages until shutdown() quits the looper.
            Looper.loop();

            // From here on getHandler throws again, so nothing can be posted to the finished
            // looper.
            synchronized (mLock) {
                mReady = false;
                mHandler = null;
            }

            LogUtil.d(TAG, "looper quit");
        }

        public void waitUntilReady() {
            synchronized (mLock) {
                // Rechecks mReady after every wakeup; an interrupt is ignored and the wait goes
                // on.
                while (!mReady) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException ie) { }
                }
            }
        }

        public GetDataHandler getHandler() {
            synchronized (mLock) {
                // Throws before the thread has started and after its looper has quit.
                if (!mReady) {
                    throw new RuntimeException("not ready");
                }
            }
            return mHandler;
        }

        void shutdown() {
            LogUtil.d(TAG, "shutdown");
            // Called through the handler on the worker thread, so myLooper() returns this thread's
            // looper.
            Looper.myLooper().quit();
        }
        public void frameAvailableSoon() {
            // A frame can still arrive after release; with the SurfaceTexture gone there is
            // nothing to update.
            if(mSurfaceTexture==null){
                LogUtil.w(TAG,"frameAvailableSoon, released already.");
                return;
            }
            // While the static dropFrame flag is set, each frame is consumed but never drawn or
            // encoded.
            if (dropFrame) {
                LogUtil.e(TAG, " dropFrame ");
                // updateTexImage runs even for a discarded frame, so its buffer is latched and the
                // next frame can take its place.
                mSurfaceTexture.updateTexImage();
                return;
            }
            // 屏幕录制第一帧直接丢弃
            if (hasDropFirst) {
                hasDropFirst = false;
                mSurfaceTexture.updateTexImage();
                return;
            }
            boolean drop = false;

            // Microseconds, the same unit as mFrameRate.
            long curTime = System.nanoTime() / 1000;

            // The first frame after the discarded one only records its time and is then drawn.
            if(mLastFrameTime==0){
                mLastFrameTime = curTime;
            }else{
                long dis = curTime - mLastFrameTime;
                // With a 33333 µs gap, frames at 0, 16667 and 33400 µs give a gap of 16667, which
                // is dropped, and a gap of 33400, which is drawn and becomes the new reference
                // time; a dropped frame never moves the reference.
                if(dis < mFrameRate){
                    drop = true;
                }else{
                    drop = false;
                    mLastFrameTime = curTime;
                }
            }

            // Latched whether or not it is drawn, so the texture always holds the newest frame.
            mSurfaceTexture.updateTexImage();

            if(drop){
                return;
            }

            try {
                // The external texture is drawn with the transform matrix that comes with the
                // latched frame rather than an identity matrix.
                mSurfaceTexture.getTransformMatrix(mTmpMatrix);
                mEncoderSurface.makeCurrent();
                GLES20.glViewport(0, 0, mWidth, mHeight);
                mFullFrameBlit.drawFrame(mTextureId, mTmpMatrix);
                // Drawn after the frame so the watermark sits on top of it.
                mWaterMarkTexture.draw();
                // The encoder receives the frame's own capture timestamp, not the time of drawing.
                mEncoderSurface.setPresentationTime(mSurfaceTexture.getTimestamp());
                mEncoderSurface.swapBuffers();
            }catch (Exception e){
                LogUtil.e(TAG, "frameAvailableSoon exception");
            }
        }
        public void createVirtualDisplay(){
            final int width = mWidth;
            final int height = mHeight;

            try{
                try {
                    // Created with no context passed in; every GL object built below belongs to
                    // this core.
                    mEglCore = new EglCore(null, 1);
                    mOffscreenSurface = new OffscreenSurface(mEglCore, width, height);
                }catch (Exception e){
                    mListener.onOffScreenSurfaceFail();
                    LogUtil.e(TAG,"new OffscreenSurface Exception" + e.getMessage());
                    return;
                }

                // A context must be current before the program, the texture and the SurfaceTexture
                // can be created.
                mOffscreenSurface.makeCurrent();
                mFullFrameBlit = new FullFrameRect(
                        new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
                // This external texture id ties the SurfaceTexture to the blit program that
                // samples it.
                mTextureId = mFullFrameBlit.createTextureObject();
                mSurfaceTexture = new SurfaceTexture(mTextureId);
                // Producers writing into mSurface get buffers of the encoder's width and height.
                mSurfaceTexture.setDefaultBufferSize(width, height);

                mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener(){
                    @Override
                    public void onFrameAvailable(SurfaceTexture texture) {
                        frameAvailableSoon();
                    }
                });

                // This is the Surface that getSurface returns; whatever renders into it triggers
                // onFrameAvailable.
                mSurface = new Surface(mSurfaceTexture);

                try {
                    // Wrapping the encoder input in an EGL window surface makes each swapBuffers
                    // hand a drawn frame to the encoder.
                    mEncoderSurface = new WindowSurface(mEglCore, mInputSurface, false);
                    mWaterMarkTexture = new WaterMarkTexture(width, height);
                }catch (Exception e){
                    mListener.onCreateWindowSurfaceFail();
                    LogUtil.e(TAG,"new WindowSurface Exception" + e.getMessage());
                    return;
                }

                mListener.onStartSuccess();
            }finally {
                // Runs on every path, including both early returns, so a thread waiting on
                // mSyncLock is always woken.
                synchronized (mSyncLock) {
                    try {
                        mSyncLock.notify();
                    }catch (Exception e){
                        LogUtil.e(TAG,"syncLock error" + e.getMessage());
                    }
                }
            }
        }

        /**
         * Frees dependants before what they were made from: the watermark and surfaces first, then
         * the SurfaceTexture, the blit program, the offscreen surface and finally the EglCore.
         * Each step is null-guarded and nulls its field, so a second release does nothing.
         */
        public void release(){
            LogUtil.d(TAG, "release");

            if(mWaterMarkTexture!=null){
                mWaterMarkTexture.release();
                mWaterMarkTexture = null;
            }

            if(mDisplay!=null){
                mDisplay.release();
                mDisplay = null;
            }

            if(mEncoderSurface!=null){
                mEncoderSurface.release();
                mEncoderSurface = null;
            }
            if(mSurface!=null){
                mSurface.release();
                mSurface = null;
            }
            if(mSurfaceTexture!=null){
                mSurfaceTexture.release();
                mSurfaceTexture = null;
            }
            // -1 marks that no texture id is held.
            mTextureId = -1;

            if(mFullFrameBlit!=null){
                mFullFrameBlit.release(true);
                mFullFrameBlit = null;
            }

            if(mOffscreenSurface!=null){
                mOffscreenSurface.release();
                mOffscreenSurface = null;
            }

            if(mEglCore!=null){
                mEglCore.release();
                mEglCore = null;
            }
        }

        private static class GetDataHandler extends Handler {
            public static final int MSG_CREATE_VIRTUAL_DISPLAY = 2;
            public static final int MSG_RELEASE = 3;
            public static final int MSG_SHUTDOWN = 4;

            // ----- accessed exclusively by encoder thread -----
            private WeakReference<GetDataThread> mWeakThread;

            public GetDataHandler(GetDataThread thread) {
                // A weak reference, so pending messages do not keep the thread object reachable.
                mWeakThread = new WeakReference<GetDataThread>(thread);
            }

            @Override  // runs on encoder thread
            public void handleMessage(Message msg) {
                int what = msg.what;

                GetDataThread thread = mWeakThread.get();
                // The thread object has been collected, so the message is dropped.
                if (thread == null) {
                    LogUtil.w(TAG, "handleMessage:z weak ref is null");
                    return;
                }

                switch (what) {
                    case MSG_CREATE_VIRTUAL_DISPLAY:
                        thread.createVirtualDisplay();
                        break;
                    case MSG_RELEASE:
                        thread.release();
                        break;
                    case MSG_SHUTDOWN:
                        thread.shutdown();
                        break;
                    default:
                        // Only the three codes above are posted by this class; any other code
                        // throws on the worker thread.
                        throw new RuntimeException("unknown message " + what);
                }
            }
        }
    }

    /**
     * Public static switch read on every frame by any worker thread; release() clears it.
     */
    public static boolean dropFrame = false;
}
