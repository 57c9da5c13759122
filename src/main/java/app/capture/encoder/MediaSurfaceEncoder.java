/*
 * Records a game's OpenGL output by copying the game's current EGL draw surface into the video
 * encoder's input path on every offerFrame call. offerFrame runs on the thread where the game's
 * context is current: on first use it captures that context, builds a second EGL context sharing
 * it and a window surface over the ServiceState's surface, then blits each frame across
 * and restores the game's context. The capture thread owns the ServiceState's lifecycle
 * through handler messages and paces requestFrame at frameRate. pause arms a few skipped frames,
 * resume arms a context check, and the blit setup is rebuilt after releaseEgl.
 */
package app.capture.encoder;


import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Handler;
import android.view.Surface;

import com.rallaria.pandora.srp.util.log.LogUtil;

import com.rallaria.pandora.srp.cache.UserSettings;

import java.io.IOException;

public class MediaSurfaceEncoder extends MediaVideoEncoderBase {

    private static final String TAG = "PSR MediaSurfaceEncoder";

    /**
     * The game-side handles are captured from whatever is current during the first successful
     * offerFrame setup and are restored as current after every blit.
     */
    public EGLContext gameContext = EGL14.EGL_NO_CONTEXT;
    public EGLSurface gameDrawSurface;
    public EGLSurface gameReadSurface;
    public EGLDisplay gameDisplay;
    public EGLDisplay eglDisplay;
    /**
     * The encoder-side handles are owned by this class and are destroyed only in releaseEgl.
     */
    public EGLSurface blitSurface;
    public EGLContext blitContext;
    public EGLConfig eglConfig;
    /**
     * Size of the game's draw surface, used as the source rectangle of the blit.
     */
    public int gameWidth;
    public int gameHeight;

    /**
     * The codec input surface returned by configureEncoder and handed to the ServiceState.
     */
    public Surface inputSurface;

    public final int frameRate;
    public ServiceState surfaceDataWorker;
    // set once the blit setup has been attempted, whether it succeeded or not
    public boolean blitInitialized;

    /**
     * Number of upcoming offerFrame calls to drop; set to 5 by pause and counted down only once a
     * blit surface exists.
     */
    public int skipFrames;

    /**
     * Set by resume; makes the next offerFrame compare the current context and draw surface with
     * the captured ones.
     */
    public boolean checkContext;

    public MediaSurfaceEncoder(final MediaMuxerWrapper muxer, final EncoderListener listener, final int width, final int height, final int bitRate) {
        super(muxer, listener, width, height, bitRate);

        gameContext = EGL14.EGL_NO_CONTEXT;
        gameReadSurface = gameDrawSurface = EGL14.EGL_NO_SURFACE;
        gameDisplay = eglDisplay = EGL14.EGL_NO_DISPLAY;
        blitSurface = EGL14.EGL_NO_SURFACE;
        blitContext = EGL14.EGL_NO_CONTEXT;
        eglConfig = null;
        gameWidth = 0;
        gameHeight = 0;
        inputSurface = null;
        blitInitialized = false;
        skipFrames = 0;
        checkContext = false;

        // Read once here, default 30; the capture loop derives its wait interval from it.
        frameRate = UserSettings.getInt(UserSettings.KEY_CODEC_FRAME_RATE, 30);
    }

    @Override
    public void prepare() {

    }

    @Override
    public void setTextureId(final long timeStamp, int mTextureId, int mRotation) {

    }

    @Override
    public synchronized void offerFrame() {
        // No blitting, setup or skip counting happens while paused or stopping.
        if (paused || stopping) {
            return;
        }

        if (checkContext) {
            checkContext = false;
            // If the game changed its context or draw surface while paused, the old blit setup is
            // torn down; releaseEgl clears blitInitialized, so the setup below runs again in this
            // same call.
            if (!gameContext.equals(EGL14.eglGetCurrentContext())
                    || !gameDrawSurface.equals(EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW))) {
                LogUtil.e(TAG, "check game eglContext");
                releaseEgl();
            }
        }

        if (!blitInitialized) {
            if (surfaceDataWorker != null) {
                final ServiceState.SurfaceDataThread workerThread = surfaceDataWorker.thread;
                // Setup waits until the worker has a surface; until then blitInitialized stays
                // false and each call retries.
                if ((workerThread != null ? workerThread.surface : null) != null) {
                    gameContext = EGL14.eglGetCurrentContext();
                    gameDrawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
                    gameReadSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
                    gameDisplay = EGL14.eglGetCurrentDisplay();
                    if (gameContext == null || gameDrawSurface == null || gameReadSurface == null || gameDisplay == null) {
                        listener.onGetGameEGLSurfaceFail();
                    } else {
                        // One int buffer is reused for both queries; for a 1920x1080 draw surface
                        // gameWidth becomes 1920 and gameHeight 1080.
                        int[] widthBuffer = new int[1];
                        EGL14.eglQuerySurface(gameDisplay, gameDrawSurface, EGL14.EGL_WIDTH, widthBuffer, 0);
                        gameWidth = widthBuffer[0];
                        EGL14.eglQuerySurface(gameDisplay, gameDrawSurface, EGL14.EGL_HEIGHT, widthBuffer, 0);
                        gameHeight = widthBuffer[0];

                        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
                            listener.onGetDefaultDisplay();
                        } else {
                            int[] versionBuffer = new int[2];
                            // The major version is written to index 0 and the minor to index 1.
                            if (!EGL14.eglInitialize(eglDisplay, versionBuffer, 0, versionBuffer, 1)) {
                                listener.onInitializeDisplayFail();
                            } else {
                                EGLConfig config = chooseEglConfig();
                                if (config != null) {
                                    final int[] contextAttrs = {
                                            EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE};
                                    // The new context shares objects with the game's context, and
                                    // success is judged by eglGetError rather than by the returned
                                    // handle.
                                    final EGLContext context = EGL14.eglCreateContext(eglDisplay, config,
                                            gameContext, contextAttrs, 0);
                                    if (EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
                                        eglConfig = config;
                                        blitContext = context;
                                    }
                                }
                                // fall back to an OpenGL ES 2 context
                                if (blitContext == EGL14.EGL_NO_CONTEXT) {
                                    config = chooseEglConfig();
                                    if (config != null) {
                                        final int[] contextAttrs = {
                                                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
                                        final EGLContext context = EGL14.eglCreateContext(eglDisplay, config,
                                                gameContext, contextAttrs, 0);
                                        if (EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
                                            eglConfig = config;
                                            blitContext = context;
                                        }
                                    }
                                }
                                if (blitContext == EGL14.EGL_NO_CONTEXT) {
                                    listener.onCreateContextFail();
                                } else {
                                    try {
                                        final int[] surfaceAttrs = {
                                                EGL14.EGL_NONE
                                        };
                                        final ServiceState.SurfaceDataThread thread = surfaceDataWorker.thread;
                                        // The window surface wraps the worker thread's surface, so
                                        // frames swapped on it go to the ServiceState.
                                        blitSurface = EGL14.eglCreateWindowSurface(eglDisplay,
                                                eglConfig,
                                                thread != null ? thread.surface : null,
                                                surfaceAttrs,
                                                0);
                                        LogUtil.e(TAG, " BlitSurface Create Success ");
                                    } catch (Exception err) {
                                        blitSurface = EGL14.EGL_NO_SURFACE;
                                        listener.onWindowSurfaceFail();
                                        blitInitialized = true;
                                    }
                                }
                            }
                        }
                    }
                    // Set after any attempt, success or failure, so a failed setup is not retried
                    // until releaseEgl clears it.
                    blitInitialized = true;
                }
            }
        }

        if (blitSurface != EGL14.EGL_NO_SURFACE) {
            // With skipFrames set to 5 by pause, the first five calls after resume return here
            // before drawing anything.
            if (skipFrames > 0) {
                skipFrames--;
                return;
            }
            // Draw goes to blitSurface and read comes from the game's draw surface, so the blit
            // below copies the game's frame into the encoder path.
            if (EGL14.eglMakeCurrent(eglDisplay, blitSurface, gameDrawSurface, blitContext)) {
                GLES20.glClearColor(0.f, 0.f, 0.f, 1.f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                // Scales the whole game frame into the encoder size with nearest sampling, for
                // example 1920x1080 down to 1280x720.
                GLES30.glBlitFramebuffer(0, 0, gameWidth, gameHeight,
                        0, 0, width, height, GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_NEAREST);
                EGL14.eglSwapBuffers(eglDisplay, blitSurface);
                // Restores the game's own context and surfaces so the game keeps rendering as it
                // was after this call.
                EGL14.eglMakeCurrent(gameDisplay, gameDrawSurface, gameReadSurface, gameContext);
            }
        }
    }

    @Override
    public void pause() {
        super.pause();
        skipFrames = 5;
    }

    @Override
    public void startCapture() throws IOException {
        final String mimeType = "video/avc";
        inputSurface = configureEncoder(mimeType, 30);
        codec.start();
        recording = true;
        new Thread(captureRunnable, "GR-ScreenCaptureThread").start();
    }

    @Override
    public void resume() {
        super.resume();
        // The check runs on the next offerFrame, on the game's thread, where the current context
        // can be read.
        checkContext = true;
        LogUtil.e(TAG, " resumeRecording ");
    }

    /**
     * Tears down only the encoder-side EGL objects; the finally block resets every handle and
     * blitInitialized even if a call throws, so the next offerFrame rebuilds from scratch.
     */
    public void releaseEgl() {
        try {
            if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
                if (blitContext != EGL14.EGL_NO_CONTEXT) {
                    // The blit context is made current before it is destroyed, then the calling
                    // thread gets back what it had current: the game's context on the game's thread.
                    final EGLContext previousContext = EGL14.eglGetCurrentContext();
                    final EGLSurface previousDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
                    final EGLSurface previousRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
                    EGL14.eglMakeCurrent(eglDisplay,
                            blitSurface, blitSurface, blitContext);
                    EGL14.eglDestroyContext(eglDisplay, blitContext);
                    EGL14.eglMakeCurrent(eglDisplay, previousDraw, previousRead, previousContext);
                }
                if (blitSurface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(eglDisplay, blitSurface);

                }
                // Terminates the display obtained in offerFrame.
                EGL14.eglTerminate(eglDisplay);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        } finally {
            blitSurface = EGL14.EGL_NO_SURFACE;
            blitContext = EGL14.EGL_NO_CONTEXT;
            eglDisplay = EGL14.EGL_NO_DISPLAY;
            eglConfig = null;
            blitInitialized = false;
        }
    }

    // picks the config with the same id as the game's draw surface
    public final EGLConfig chooseEglConfig() {
        // Reads the game surface's EGL_CONFIG_ID and asks eglChooseConfig for exactly that config
        // on eglDisplay; if the call fails null is returned, and if nothing matches configs[0]
        // stays null, so null is returned as well.
        final int[] configAttrs = new int[3];
        configAttrs[0] = EGL14.EGL_CONFIG_ID;
        int[] configId = new int[1];
        EGL14.eglQuerySurface(gameDisplay, gameDrawSurface,
                EGL14.EGL_CONFIG_ID, configId, 0);
        configAttrs[1] = configId[0];
        configAttrs[2] = EGL14.EGL_NONE;

        EGLConfig[] configs = new EGLConfig[1];
        int[] configCounts = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, configAttrs,
                0, configs, 0, 1, configCounts, 0)) {
            return null;
        }
        return configs[0];
    }

    public final Runnable captureRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.i(TAG, "SurfaceCaptureThread start");
            // The outer loop repeats until recording is cleared; each pass either waits out a
            // pause or runs one capture session.
            while (recording) {
                int interval;
                synchronized (lock) {
                    if (recording && !stopping && paused) {
                        try {
                            lock.wait();
                        } catch (final InterruptedException e) {
                            break;
                        }
                        continue;
                    }
                }
                if (recording && !stopping && !paused) {
                    if (surfaceDataWorker == null) {
                        // The ServiceState is created once with the codec input surface
                        // and is reused after resume.
                        surfaceDataWorker = new ServiceState(width, height, inputSurface, listener);
                        final ServiceState.SurfaceDataThread workerThread = surfaceDataWorker.thread;
                        if (workerThread != null) {
                            workerThread.setName("GR-GetDataThread");
                            workerThread.start();
                            // wait until the worker thread is ready
                            synchronized (workerThread.lock) {
                                // Interrupts are ignored here, so this returns only once the
                                // worker thread sets ready.
                                while (!workerThread.ready) {
                                    try {
                                        workerThread.lock.wait();
                                    } catch (final InterruptedException e) {
                                        // keep waiting
                                    }
                                }
                            }
                        }
                        LogUtil.i("PSR GetSurfaceData", "createVirtualDisplay");
                        // message 2: create the virtual display on the worker thread
                        final Handler handler = surfaceDataWorker.thread.getHandler();
                        handler.sendMessage(handler.obtainMessage(2));
                    }
                    interval = 1000 / frameRate;
                    // Each pass waits up to 1000 / frameRate ms under lock, for example 33 ms at
                    // 30 fps, then requests a frame; any exception ends the pacing loop.
                    while (recording && !stopping && !paused && !endOfStream) {
                        synchronized (lock) {
                            try {
                                lock.wait(interval);
                                requestFrame();
                            } catch (final Exception e) {
                                break;
                            }
                        }
                    }
                    // One more frame request once pacing stops, whether from pause, stop or end of
                    // stream.
                    requestFrame();
                    if (stopping) {
                        LogUtil.i("PSR GetSurfaceData", "release");
                        // message 3: release the worker's resources
                        final Handler handler = surfaceDataWorker.thread.getHandler();
                        handler.sendMessage(handler.obtainMessage(3));
                    }
                }
            }
            if (surfaceDataWorker != null) {
                LogUtil.i("PSR GetSurfaceData", "shutdown");
                // message 4: quit the worker thread
                final Handler handler = surfaceDataWorker.thread.getHandler();
                handler.sendMessage(handler.obtainMessage(4));
                try {
                    surfaceDataWorker.thread.join();
                } catch (final InterruptedException e) {
                    LogUtil.w("PSR GetSurfaceData", "Encoder thread join() was interrupted", e);
                }
            }
            // The game handles are cleared before releaseEgl, so a later offerFrame captures fresh
            // ones; both run under the monitor offerFrame holds, so never during a blit.
            synchronized (MediaSurfaceEncoder.this) {
                gameContext = EGL14.EGL_NO_CONTEXT;
                gameReadSurface = gameDrawSurface = EGL14.EGL_NO_SURFACE;
                gameDisplay = EGL14.EGL_NO_DISPLAY;

                // Runs on the capture thread after the worker has been joined.
                releaseEgl();
            }
        }

    };

}
