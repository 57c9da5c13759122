/*
 * Encodes the device screen to H.264 by mirroring a MediaProjection into a virtual display whose
 * frames land on a codec input surface. startCapture configures and starts the codec, starts the
 * capture thread running captureRunnable, then blocks on a lock until that thread signals before
 * it creates the virtual display. Depending on useScreenDataWorker, the display targets either a
 * ScreenDataWorker's surface or the codec's own input surface. The capture thread then paces
 * requestFrame at frameRate, parks while paused, and on exit tears down the worker, the display
 * and the projection.
 */
package app.capture.encoder;


import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import com.rallaria.pandora.srp.util.log.LogUtil;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;

import java.io.IOException;

public class MediaScreenEncoder extends MediaVideoEncoderBase {

    private static final String TAG = "PSR MediaScreenEncoder";

    public VirtualDisplay virtualDisplay;
    public Surface surface;
    /**
     * Created lazily on the capture thread the first time recording runs with useScreenDataWorker
     * set, and reused across pause and resume cycles.
     */
    public ScreenCapture screenDataWorker;
    public boolean useScreenDataWorker;
    public MediaProjection mediaProjection;
    public final int densityDpi;
    /**
     * Static, so every instance shares it; it is the start handshake for the direct path and is
     * also notified with notifyAll when the capture thread exits.
     */
    public static final Object lock2 = new Object();
    /** Set under lock2 with each wake-up, so one sent before startCapture waits is not lost. */
    public boolean woken;
    public int frameRate;

    public final Runnable captureRunnable;

    public MediaScreenEncoder(final MediaMuxerWrapper muxer, final EncoderListener listener,
                       final MediaProjection projection, final int width, final int height, final int density, final int bitRate) {
        super(muxer, listener, width, height, bitRate);
        // The runnable is built before mediaProjection and densityDpi are assigned below, which is
        // fine because it only reads them once startCapture has started the thread.
        captureRunnable = new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG, "ScreenCaptureThread start");
                while (recording) {
                    int interval;
                    synchronized (lock) {
                        // While paused the thread blocks on lock until it is notified, then
                        // re-checks every flag from the top; an interrupt ends the loop and goes
                        // straight to teardown.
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
                        boolean enable = useScreenDataWorker;
                        if (enable) {
                            if (screenDataWorker == null) {
                                // The worker gets the codec input surface and the listener;
                                // message 2 is only sent here, so the display-creation request
                                // happens once per worker.
                                screenDataWorker = new ScreenCapture(mediaProjection, width, height, densityDpi, surface, listener);
                                screenDataWorker.startCapture();
                                LogUtil.i("PSR GetScreenData", "createVirtualDisplay");
                                // message 2: create the virtual display on the worker thread
                                final Handler handler = screenDataWorker.captureThread.getHandler();
                                handler.sendMessage(handler.obtainMessage(2));
                            }
                        } else {
                            // Direct path: wakes startCapture, which waits on lock2 (or has yet
                            // to), so it can create the virtual display on the codec surface.
                            synchronized (lock2) {
                                woken = true;
                                lock2.notify();
                            }
                            listener.onStartSuccess();
                        }
                        // Integer division, so 30 fps gives a 33 ms wait per requested frame;
                        // frameRate must be positive or this throws ArithmeticException.
                        interval = 1000 / frameRate;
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
                        // One more frame request after pausing, stopping or end of stream, so the
                        // last mirrored image is pulled before the loop parks or ends.
                        requestFrame();
                        if (useScreenDataWorker && stopping) {
                            LogUtil.i("PSR GetScreenData", "release");
                            // Clears the static running flag before the release message is queued.
                            ScreenCapture.running = false;
                            // message 3: release the worker's resources
                            final Handler handler = screenDataWorker.captureThread.getHandler();
                            handler.sendMessage(handler.obtainMessage(3));
                        }
                    }
                }
                if (useScreenDataWorker && screenDataWorker != null) {
                    LogUtil.i("PSR GetScreenData", "shutdown");
                    // message 4: quit the worker thread
                    final Handler handler = screenDataWorker.captureThread.getHandler();
                    handler.sendMessage(handler.obtainMessage(4));
                    try {
                        // Waits for the worker thread to finish quitting before the display and
                        // projection are released below.
                        screenDataWorker.captureThread.join();
                    } catch (final InterruptedException e) {
                        LogUtil.w("PSR GetScreenData", "Encoder thread join() was interrupted", e);
                    }
                }
                try {
                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                    }
                    if (mediaProjection != null) {
                        mediaProjection.stop();
                        mediaProjection = null;
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "mMediaProjection stop fail:" + e.getMessage());
                } finally {
                    // Runs whether or not the release above throws, so a thread still waiting on
                    // lock2 or ScreenCapture.lock is never left blocked after capture ends.
                    synchronized (lock2) {
                        woken = true;
                        lock2.notifyAll();
                    }
                    synchronized (ScreenCapture.lock) {
                        ScreenCapture.setupEnded = true;
                        ScreenCapture.lock.notifyAll();
                    }
                }

            }
        };
        this.mediaProjection = projection;
        this.densityDpi = density;
        final String channelName = UserSettings.getString(UserSettings.KEY_WATER_MARK_SRC);
        final boolean enabled = DefaultSettings.getInstance().getEnableWaterMask();
        // The worker path is used when the switch string is non-empty or the feature flag is on;
        // both are read once, here.
        useScreenDataWorker = !channelName.isEmpty() || enabled;
        frameRate = UserSettings.getInt(UserSettings.KEY_CODEC_FRAME_RATE, 30);
    }

    @Override
    public void prepare() {

    }

    @Override
    public void setTextureId(final long timeStamp, int mTextureId, int mRotation) {

    }

    /**
     * Empty: frames reach the codec through the virtual display, not through calls here.
     */
    @Override
    public void offerFrame() {

    }

    @Override
    public void startCapture() throws IOException {
        final String mimeType = "video/avc";
        // The codec input surface must exist before the capture thread starts, because the direct
        // path mirrors into it and the worker is handed it.
        surface = configureEncoder(mimeType, 30);
        codec.start();
        recording = true;
        synchronized (ScreenCapture.lock) {
            ScreenCapture.setupEnded = false;
        }
        new Thread(captureRunnable, "GR-ScreenCaptureThread").start();

        if (useScreenDataWorker) {
            // Blocks until the worker's setup has ended (or the capture thread has); the display
            // then mirrors into ScreenCapture.captureSurface, a static shared surface, not this
            // encoder's surface.
            synchronized (ScreenCapture.lock) {
                try {
                    while (!ScreenCapture.setupEnded) {
                        ScreenCapture.lock.wait();
                    }
                    virtualDisplay = mediaProjection.createVirtualDisplay("Capturing Display",
                            width, height, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, ScreenCapture.captureSurface, null, null);
                    LogUtil.i(TAG, "mediaProjection surface set");
                } catch (Exception e) {
                    listener.onCreateVirtualDisplayFail();
                    LogUtil.e(TAG, "createVirtualDisplay failed.");
                }
            }
        } else {
            synchronized (lock2) {
                try {
                    while (!woken) {
                        lock2.wait();
                    }
                    virtualDisplay = mediaProjection.createVirtualDisplay("Capturing Display",
                            width, height, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, this.surface, null, null);
                } catch (Exception e) {
                    listener.onCreateVirtualDisplayFail();
                }
            }
        }
    }

    @Override
    public void stopRecording() {
        super.stopRecording();
        // recording is cleared after the base call, which ends the capture thread's outer loop and
        // runs its teardown.
        this.recording = false;
    }
}
