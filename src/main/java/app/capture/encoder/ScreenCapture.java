/*
 * Turns screen capture into encoder input. A looper thread owns an EGL context, exposes a Surface
 * backed by a SurfaceTexture as captureSurface, and redraws each accepted frame, plus a watermark,
 * into the encoder's Surface. startCapture starts that thread and blocks until its Handler exists.
 * Work then runs as Handler messages: 2 builds the pipeline, 3 tears it down and 4 ends the
 * looper. Frames arrive through ScreenFrameListener, which reads the thread's fields and the
 * static frameIntervalUs and dropFrames settings.
 */
package app.capture.encoder;

import app.recorder.WaterMarkTexture;

import android.graphics.SurfaceTexture;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.rallaria.pandora.srp.util.log.LogUtil;

import com.rallaria.pandora.srp.cache.UserSettings;
import gles.EglCore;
import gles.OffscreenSurface;
import gles.ShaderSource;
import gles.TextureProgram;
import gles.WindowSurface;

import java.lang.ref.WeakReference;

public class ScreenCapture {
    /**
     * Minimum spacing between drawn frames in microseconds, recomputed in the constructor from the
     * configured rate.
     */
    public static int frameIntervalUs = 30;
    /**
     * When set, ScreenFrameListener consumes and discards every frame without drawing.
     */
    public static boolean dropFrames = false;
    /**
     * Cleared by MediaScreenEncoder before it asks the capture thread to release the pipeline.
     */
    public static volatile boolean running;
    /**
     * Static and assigned during pipeline setup, so it refers to the producer Surface of the most
     * recent pipeline; release clears it.
     */
    public static Surface captureSurface; // 帧数据Surface
    /**
     * Notified once when pipeline setup ends, whether setup succeeded or failed.
     */
    public static final Object lock = new Object();
    /** Set under lock with that notification, so a waiter that comes later does not miss it. */
    public static boolean setupEnded;

    public CaptureThread captureThread;

    public ScreenCapture(MediaProjection projection, int width, int height, int synDpi, Surface outSurface, EncoderBase.EncoderListener callback) {
        this.captureThread = new ScreenCapture.CaptureThread(projection, width, height, synDpi, outSurface, callback);
        // Converts a per-second rate to a spacing: the default 30 gives 1000000 / 30 = 33333
        // microseconds, and 60 would give 16666.
        frameIntervalUs = 1000000 / UserSettings.getInt(UserSettings.KEY_CODEC_FRAME_RATE, 30);
    }

    /**
     * Blocks the caller until run has prepared the looper and created the handler, so getHandler
     * succeeds once this returns and until the looper quits. Interrupts during the wait are
     * swallowed and the wait resumes. Does nothing when there is no capture thread.
     */
    public void startCapture() {
        CaptureThread captureThread = this.captureThread;
        if (captureThread == null) {
        } else {
            captureThread.setName("GR-GetDataThread");
            captureThread.start();
            CaptureThread captureThread1 = this.captureThread;
            Object lock = captureThread1.readyLock;
            synchronized(lock)
            {
                while(captureThread1.ready == false)
                {
                    try {
                        captureThread1.readyLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * Thread that handles all work related to SurfaceTexture.
     * <p>
     * We need to create the SurfaceTexture on the thread that will do the
     * rendering.  The SurfaceTexture constructor wants a looper, so just make
     * the whole thing a looper.
     */
    public static class CaptureThread extends Thread {
        private static final String TAG = "PSR GetScreenData";
        /**
         * ready is set only after handler is assigned, and after the looper quits both are cleared
         * together under this lock.
         */
        public final Object readyLock = new Object();    // guards ready
        public volatile boolean ready = false;
        public final EncoderBase.EncoderListener callback;

        //参数
        public int width;
        public int height;
        public Surface surface;

        // OpenGL
        public EglCore eglCore;
        public OffscreenSurface offscreenSurface;// dummy surface缓存数据
        public WindowSurface windowSurface; //数据输出surface,传给编码器

        public WaterMarkTexture eglWindow;
        public TextureProgram textureProgram; //包含了数据格式
        /**
         * Set to -1 on release to mark that no texture is held.
         */
        public int textureId;
        public SurfaceTexture surfaceTexture;

        // Previous frame time.
        public long lastFrameTimeUs = 0;

        public final float[] transformMatrix = new float[16];
        /**
         * Starts true, so the first frame after setup is consumed but not drawn.
         */
        public boolean skipNextFrame = true;

        //定制的Handler
        public CaptureHandler handler;

        public static class CaptureHandler extends Handler {

            private static final int MSG_PROC_MOVIE = 2;
            private static final int MSG_PROC_RELEASE = 3;
            private static final int MSG_PROC_SHUTDOWN = 4;

            /**
             * Held weakly so a queued message does not keep a finished thread reachable; a cleared
             * reference makes handleMessage log and ignore the message.
             */
            public WeakReference ownerRef = null;

            public CaptureHandler(CaptureThread captureThread) {
                ownerRef = new WeakReference(captureThread);
            }

            /**
             * 处理回调过来的数据
             *
             * @param msg handler Message
             */
            public void handleMessage(Message msg) {
                int what = msg.what;
                CaptureThread capture = (CaptureThread) ownerRef.get();
                if (capture == null) {
                    LogUtil.w(TAG, "handleMessage:z weak ref is null");
                } else {
                    switch (what) {

                        // Releases in dependency order: watermark and encoder surface first, then
                        // the producer Surface and SurfaceTexture, the program, the offscreen
                        // surface, and finally eglCore, which the others were created from. Each
                        // field is nulled, so a repeated release finds nothing to free and
                        // ScreenFrameListener sees a null surfaceTexture.
                        case MSG_PROC_RELEASE: {
                            LogUtil.i(TAG, "release");
                            if (capture.eglWindow != null) {
                                capture.eglWindow.release();
                                capture.eglWindow = null;
                            }
                            if(capture.windowSurface != null){
                                capture.windowSurface.release();
                                capture.windowSurface = null;
                            }
                            if(captureSurface != null){
                                captureSurface.release();
                                captureSurface = null;
                            }
                            if(capture.surfaceTexture != null) {
                                capture.surfaceTexture.release();
                                capture.surfaceTexture = null;
                            }
                            capture.textureId = -1;
                            if (capture.textureProgram != null) {
                                capture.textureProgram.release(true);
                                capture.textureProgram = null;
                            }
                            if(capture.offscreenSurface != null){
                                capture.offscreenSurface.release();
                                capture.offscreenSurface = null;
                            }
                            if(capture.eglCore != null) {
                                capture.eglCore.release();
                                capture.eglCore = null;
                            }
                            return;
                        }
                        case MSG_PROC_SHUTDOWN:
                            LogUtil.i(TAG, "shutdown");
                            // Quitting the looper lets run return from Looper.loop and clear ready
                            // and handler.
                            Looper.myLooper().quit();
                            return;
                        case MSG_PROC_MOVIE:
                        {

                            // Builds everything on this thread so the EGL context is current on
                            // the same thread that later draws frames.
                            int param_width = capture.width;
                            int param_height = capture.height;
                            try {
                                try{
                                    capture.eglCore = new EglCore(null, 1); //渲染参数
                                    //OSurface
                                    capture.offscreenSurface = new OffscreenSurface(capture.eglCore, param_width, param_height);
                                }catch (Exception e){
                                    capture.callback.onSurfaceSetupFail();
                                    LogUtil.e(ScreenCapture.CaptureThread.TAG, "new OffscreenSurface Exception"+e.getMessage());
                                    return;
                                }
                                // The offscreen surface serves to make the context current before
                                // any texture or program is created.
                                capture.offscreenSurface.makeCurrent();

                                //创建编案器Surface参数
                                capture.textureProgram = new TextureProgram(new ShaderSource(ShaderSource.Type.TEXTURE_EXT));
                                // This external texture backs the SurfaceTexture, whose frames are
                                // sampled through the TEXTURE_EXT shader. setDefaultBufferSize
                                // gives the size used when the producer does not choose one.
                                capture.textureId = capture.textureProgram.createTextureObject();
                //初始化纹理,并获取surface
                                capture.surfaceTexture = new SurfaceTexture(capture.textureId);
                                capture.surfaceTexture.setDefaultBufferSize(param_width, param_height);
                                capture.surfaceTexture.setOnFrameAvailableListener(new ScreenFrameListener(capture));
                                // The frame listener is attached before captureSurface is
                                // published to other code.
                                captureSurface = new Surface(capture.surfaceTexture);

                                //创建WindowSurface
                                try{
                                    capture.windowSurface = new WindowSurface(capture.eglCore, capture.surface, false);
                                    capture.eglWindow = new WaterMarkTexture(param_width, param_height);
                                }catch (Exception e){
                                    capture.callback.onWindowSurfaceFail();
                                    LogUtil.e(ScreenCapture.CaptureThread.TAG, "new WindowSurface Exception"+e.getMessage());
                                    return;
                                }
                                capture.callback.onStartSuccess();
                            }
                            finally{
                                // Runs even after the early returns on failure, so a waiter on
                                // lock is released in every case.
                                synchronized(lock) {
                                    try {
                                        setupEnded = true;
                                        lock.notify();
                                    } catch (Exception e) {
                                        LogUtil.e("PSR GetScreenData", "syncLock error" + e.getMessage());
                                    }
                                }
                            }
                        }
                            return;
                        default:
                            // An unknown code propagates out of Looper.loop and ends this thread.
                            throw new RuntimeException("unknown message " + what);
                    }
                }
            }
        }

        /**
         * Thread takes these SurfaceTexture construction parameters.
         */
        public CaptureThread(MediaProjection projection, int width, int height, int synDpi, Surface outSurface, EncoderBase.EncoderListener callback) {
            super();
            this.callback = callback;
            this.width = width;
            this.height = height;
            this.surface = outSurface;
        }

        /**
         * 获取定制的Handler
         *
         * @return
         */
        public CaptureHandler getHandler() {
            // Reads ready under the lock so a handler is returned only after run has created it;
            // calling before startCapture or after shutdown throws.
            Object lockObject = this.readyLock;
            synchronized (lockObject) {
                if (!this.ready) {
                    throw new RuntimeException("not ready");
                }
            }

            return handler;
        }

        /**
         * Thread entry point.
         */
        public void run() {
            LogUtil.i(TAG, "GetScreenDataThread start");
            Looper.prepare();

            // Created after Looper.prepare, so the handler binds to this thread's looper and every
            // message runs here.
            handler = new CaptureHandler(this);
            // Tell the parent thread that we're ready.
            LogUtil.i(TAG, "thread ready");
            synchronized (readyLock) {
                ready = true;
                readyLock.notify();
            }

            // Runs until we call quit()
            Looper.loop();

            synchronized (readyLock) {
                ready = false;
                handler = null;
            }
            LogUtil.i(TAG, "looper quit");
        }
    }
}
