/*
 * Runs a dedicated GL thread that builds, owns and tears down the EGL objects that carry frames
 * from an offscreen SurfaceTexture to the encoder's output Surface, and records a frame interval
 * in microseconds from a feature switch. Constructing ServiceState only creates the
 * SurfaceDataThread. Once that thread is started, run() installs a Looper and a SurfaceHandler,
 * and getHandler() succeeds only after ready is set. Work is then driven by messages: PREPARE
 * builds the GL chain and always notifies syncLock, RELEASE frees it, and SHUTDOWN ends the loop.
 * All GL fields are written on that thread by the handler.
 */
package app.capture.encoder;

import com.rallaria.pandora.srp.cache.UserSettings;
import gles.EglCore;
import gles.OffscreenSurface;
import gles.ShaderSource;
import gles.TextureProgram;
import gles.WindowSurface;
import app.recorder.WaterMarkTexture;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.lang.ref.WeakReference;

public class ServiceState {

    /**
     * Static, so every new ServiceState overwrites the value for all users; it holds microseconds
     * per frame, not a frame count.
     */
    public static int frameIntervalUs = 30;
    /**
     * Notified once at the end of every PREPARE message, whether the setup succeeded or not, so a
     * thread waiting on it is woken either way.
     */
    public static final Object syncLock = new Object();
    public final SurfaceDataThread thread;



    public ServiceState(int width, int height, Surface surface, EncoderBase.EncoderListener callback) {
        this.thread = new SurfaceDataThread(width, height, surface, callback);
        // Read as a frames-per-second count with a default of 30, then truncated to int.
        int fps = UserSettings.getInt(UserSettings.KEY_CODEC_FRAME_RATE, 30);
        // Example: 30 fps gives 1000000 / 30 = 33333 µs; a switch value of 0 would throw
        // ArithmeticException here.
        ServiceState.frameIntervalUs = (1000000 / fps);
    }

    public static class SurfaceDataThread extends Thread {

        public final int width;
        public final int height;
        public final Surface outputSurface;
        public final EncoderBase.EncoderListener callback;

        /**
         * Assigned on the new thread inside run() and cleared when the loop ends; read it through
         * getHandler(), which checks ready under lock.
         */
        public SurfaceHandler handler;

        public final Object lock = new Object();
        /**
         * Guarded by lock for the ready handshake; volatile so reads outside the lock see the
         * latest value.
         */
        public volatile boolean ready = false;

        public SurfaceDataThread(int width, int height, Surface surface, EncoderBase.EncoderListener callback) {
            this.width = width;
            this.height = height;
            this.outputSurface = surface;
            this.callback = callback;
        }

        /**
         * Does not wait: calling it before run() has created the handler, or after the looper has
         * quit, throws RuntimeException("not ready").
         */
        public SurfaceHandler getHandler() {
            synchronized (lock) {
                if (!ready) {
                    throw new RuntimeException("not ready");
                }
            }
            return handler;
        }

        @Override
        public void run() {
            LogUtil.i("PSR GetSurfaceData", "GetSurfaceDataThread start");
            // The Looper must be prepared on this thread before the Handler is created, so that
            // the handler is bound to this thread's queue.
            Looper.prepare();
            handler = new SurfaceHandler(this);
            LogUtil.i("PSR GetSurfaceData", "thread ready");
            // handler is assigned before ready is set under lock, so any thread that sees ready
            // also sees the handler; notify wakes one thread waiting on lock.
            synchronized (lock) {
                ready = true;
                lock.notify();
            }
            // Blocks, processing messages, until MSG_SHUTDOWN quits the looper.
            Looper.loop();
            // Clearing both after the loop returns makes later getHandler() calls fail instead of
            // returning a handler whose looper has stopped.
            synchronized (lock) {
                ready = false;
                handler = null;
            }
        }

        /**
         * Runs each message on the SurfaceDataThread's looper, so all EGL and GL object creation
         * and release happen on one thread.
         */
        public static class SurfaceHandler  extends Handler {

            // message codes handled on the surface thread
            private static final int MSG_PREPARE = 2;
            private static final int MSG_RELEASE = 3;
            private static final int MSG_SHUTDOWN = 4;

            /**
             * Weak, so a pending handler does not keep the thread object reachable; if it has been
             * collected, messages are dropped with a warning.
             */
            public final WeakReference<SurfaceDataThread> threadRef;

            public SurfaceHandler(SurfaceDataThread thread) {
                threadRef = new WeakReference<>(thread);
            }

            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                SurfaceDataThread thread = threadRef.get();
                if (thread == null) {
                    LogUtil.w("PSR GetSurfaceData", "handleMessage:z weak ref is null");
                    return;
                }

                switch (what) {
                    case MSG_PREPARE: {
                        int w = thread.width;
                        int h = thread.height;
                        // The outer try/finally makes the syncLock notify run even when a failure
                        // breaks out of the switch early. Every path reports
                        // to the callback.
                        try {
                            try {
                                // The EGL core and a w×h offscreen surface are created first; if
                                // either throws, onOffscreenSurfaceFailed is reported and nothing
                                // further is built.
                                thread.eglCore = new EglCore(null, 1);
                                thread.offscreen = new OffscreenSurface(thread.eglCore, w, h);
                            } catch (Exception e) {
                                thread.callback.onSurfaceSetupFail();
                                LogUtil.e("PSR GetSurfaceData", "new OffscreenSurface Exception" + e.getMessage());
                                break;
                            }
                            // A context must be current before the drawer creates its program and
                            // texture object on this thread.
                            thread.offscreen.makeCurrent();

                            // A switch value of 12 (also the default) selects the plain
                            // external-texture program; any other value selects the
                            // gamma-correction variant.
                            if (UserSettings.getInt(103206, 12) == 12) {
                                thread.drawer = new TextureProgram(new ShaderSource(ShaderSource.Type.TEXTURE_EXT));
                            } else {
                                thread.drawer = new TextureProgram(new ShaderSource(ShaderSource.Type.TEXTURE_EXT_GAMMA_CORRECTION));
                            }

                            // The texture backs a SurfaceTexture sized w×h, and its Surface is
                            // where producers draw; each new frame is delivered to
                            // SurfaceFrameListener.
                            thread.textureId = thread.drawer.createTextureObject();
                            thread.surfaceTexture = new SurfaceTexture(thread.textureId);
                            thread.surfaceTexture.setDefaultBufferSize(w, h);
                            thread.surfaceTexture.setOnFrameAvailableListener(new SurfaceFrameListener(thread));
                            thread.surface = new Surface(thread.surfaceTexture);
                            try {
                                // Wraps the encoder's outputSurface as an EGL window surface on
                                // the same EglCore. If this or the WaterMarkTexture throws,
                                // onWindowSurfaceFailed is sent, and the objects already built
                                // stay assigned until MSG_RELEASE frees them. onSurfacePrepared is
                                // reached only when both stages succeed.
                                thread.windowSurface = new WindowSurface(thread.eglCore, thread.outputSurface, false);
                                thread.pixelBuffer = new WaterMarkTexture(w, h);
                            } catch (Exception e) {
                                thread.callback.onWindowSurfaceFail();
                                LogUtil.e("PSR GetSurfaceData", "new WindowSurface Exception" + e.getMessage());
                                break;
                            }

                            thread.callback.onStartSuccess();
                        } finally {
                            // Runs on success and on both failure paths.
                            synchronized (syncLock) {
                                try {
                                    syncLock.notify();
                                } catch (Exception e) {
                                    LogUtil.e("PSR GetSurfaceData", "syncLock error" + e.getMessage());
                                }
                            }
                        }
                        break;
                    }

                    // Frees objects in roughly the reverse order of creation, leaving eglCore for
                    // last so the objects built on it are released while it is still valid. Each
                    // field is null-checked and then nulled, so a repeated message or a release
                    // after a partial PREPARE skips whatever was never built or is already freed.
                    case MSG_RELEASE: {
                        LogUtil.i("PSR GetSurfaceData", "release");
                        if (thread.pixelBuffer != null) {
                            thread.pixelBuffer.release();
                            thread.pixelBuffer = null;
                        }

                        if (thread.windowSurface != null) {
                            thread.windowSurface.release();
                            thread.windowSurface = null;
                        }

                        if (thread.surface != null) {
                            thread.surface.release();
                            thread.surface = null;
                        }

                        if (thread.surfaceTexture != null) {
                            thread.surfaceTexture.release();
                            thread.surfaceTexture = null;
                        }
                        // Marks the texture id as unused before the drawer that created it is
                        // released.
                        thread.textureId = -1;
                        if (thread.drawer != null) {
                            thread.drawer.release(true);
                            thread.drawer = null;
                        }

                        if (thread.offscreen != null) {
                            thread.offscreen.release();
                            thread.offscreen = null;
                        }

                        if (thread.eglCore != null) {
                            thread.eglCore.release();
                            thread.eglCore = null;
                        }
                        break;
                    }

                    // Only stops the looper; GL objects are not freed here, so RELEASE has to be
                    // processed first for them to be freed.
                    case MSG_SHUTDOWN: {
                        LogUtil.i("PSR GetSurfaceData", "shutdown");
                        Looper.myLooper().quit();
                        break;
                    }
                    default:
                        // Only the three codes above are handled; any other code throws on the
                        // surface thread.
                        throw new RuntimeException("unknown message " + what);
                }
            }
        }

        public long lastFrameTime = 0L;
        /**
         * Sixteen floats, the size of a 4×4 matrix.
         */
        public final float[] texMatrix = new float[16];
        /**
         * Set to -1 by MSG_RELEASE.
         */
        public int textureId;
        /**
         * This field and the GL fields below are created by MSG_PREPARE and nulled by MSG_RELEASE,
         * all on the surface thread.
         */
        public SurfaceTexture surfaceTexture;
        public Surface surface;
        public EglCore eglCore;
        public OffscreenSurface offscreen;
        public WindowSurface windowSurface;
        public TextureProgram drawer;
        public WaterMarkTexture pixelBuffer;
    }
}
