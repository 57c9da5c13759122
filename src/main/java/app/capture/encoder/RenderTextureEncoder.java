/*
 * Encodes frames drawn from a render texture into an AVC video track. startCapture sets recording
 * and starts a capture thread, which configures the codec and its input Surface, creates a
 * TextureRenderer on the first active pass, and then calls requestFrame once per frame interval so
 * the base drain thread keeps pulling output. Texture ids reach the renderer through its static
 * frameQueue, fed by offerFrame, along with the -1, -2 and -3 values posted here. captureLock is
 * static and serializes codec setup and teardown with release.
 */
package app.capture.encoder;

import android.view.Surface;

import com.rallaria.pandora.srp.sdk.VulkanRTSdk;
import com.rallaria.pandora.srp.util.log.LogUtil;

import com.rallaria.pandora.srp.cache.UserSettings;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public class RenderTextureEncoder extends MediaVideoEncoderBase {
    public final static Object captureLock = new Object();
    public final Runnable captureRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.i("PSR MediaRenderTextureEncoder", "RenderTextureCaptureThread start");
            try {
                synchronized (captureLock) {
                    // The codec is set up and started under captureLock so it cannot overlap a
                    // release running on another thread.
                    inputSurface = RenderTextureEncoder.this.configureEncoder("video/avc", 30);
                    RenderTextureEncoder.this.codec.start();
                }
            } catch (IOException e) {
                e.printStackTrace();
                listener.onSurfaceSetupFail();
                RenderTextureEncoder.this.recording = false;
            }
            while (RenderTextureEncoder.this.recording) {
                synchronized (captureLock) {
                    // wait while recording is paused
                    if (RenderTextureEncoder.this.recording && !RenderTextureEncoder.this.stopping && RenderTextureEncoder.this.paused) {
                        try {
                            captureLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                        continue;
                    }
                }
                if (RenderTextureEncoder.this.recording && !RenderTextureEncoder.this.stopping && !RenderTextureEncoder.this.paused) {
                    // The renderer is created only once, on the first pass that is recording, not
                    // stopping and not paused.
                    if (textureReader == null) {
                        textureReader = new TextureRenderer(width, height, inputSurface, listener);
                        try {
                            Thread thread = textureReader.renderThread;
                            if (thread != null) {
                                thread.setName("GR-GetDataThread");
                                textureReader.renderThread.start();
                            }
                        } catch (Exception e) {
                            LogUtil.e("PSR GetRenderTextureData", e.getMessage());
                        }
                        TextureRenderer.frameQueue.offer(Long.valueOf(-1L));
                    }
                    // frameRate must be positive, because zero makes this division throw; the
                    // default of 30 gives 1000 / 30 = 33 ms between requests.
                    int interval = 1000 / frameRate;
                    // Keeps asking the base thread to drain once per interval until recording
                    // stops, a stop or pause begins, or end-of-stream is queued.
                    while (RenderTextureEncoder.this.recording && !RenderTextureEncoder.this.stopping && !RenderTextureEncoder.this.paused && !RenderTextureEncoder.this.endOfStream) {
                        synchronized (captureLock) {
                            try {
                                captureLock.wait(interval);
                                RenderTextureEncoder.this.requestFrame();
                            } catch (Exception ex) {
                                break;
                            }
                        }
                    }
                    RenderTextureEncoder.this.requestFrame();
                    if (RenderTextureEncoder.this.stopping) {
                        // On a stop, ids still queued are discarded and -2 is posted.
                        LinkedBlockingQueue queue = TextureRenderer.frameQueue;
                        queue.clear();
                        queue.offer(Long.valueOf(-2L));
                    }
                }
            }
            // Posted once recording ends, provided a renderer exists.
            if (textureReader != null)
                TextureRenderer.frameQueue.offer(Long.valueOf(-3L));
            // Tears the codec down under captureLock, the same lock release takes, so only one
            // thread stops and releases it.
            synchronized (captureLock) {
                if (RenderTextureEncoder.this.codec != null) {
                    try {
                        RenderTextureEncoder.this.codec.stop();
                        RenderTextureEncoder.this.codec.release();
                        RenderTextureEncoder.this.codec = null;
                    } catch (Exception e) {
                        if (RenderTextureEncoder.this.codec != null) {
                            RenderTextureEncoder.this.codec.release();
                        }
                        RenderTextureEncoder.this.codec = null;
                    }
                }
            }
        }
    };
    public TextureRenderer textureReader;
    public Surface inputSurface;
    /**
     * Read from configuration key 100025, defaulting to 30.
     */
    public int frameRate = UserSettings.getInt(UserSettings.KEY_CODEC_FRAME_RATE, 30);

    public RenderTextureEncoder(MediaMuxerWrapper muxer, EncoderListener listener, final int width, final int height, final int bitrate) {
        super(muxer, listener, width, height, bitrate);
    }

    /**
     * Clears queued texture ids, but only once a renderer exists.
     */
    @Override
    public void prepare() {
        if (textureReader != null) {
            TextureRenderer.frameQueue.clear();
        }
    }

    @Override
    public void setTextureId(final long textureId, final int videoWidth, final int videoHeight) {
        // Only while recording and a renderer exists; a changed id clears the queue so that no ids
        // queued before the switch are processed after it.
        if (this.recording) {
            TextureRenderer reader = this.textureReader;
            if (reader != null && reader.textureId != textureId) {
                reader.textureId = textureId;
                LogUtil.v("PSR GetRenderTextureData", "changeCaptureTexture: mTextureId:" + reader.textureId);
                TextureRenderer.frameQueue.clear();
            }
        }
    }

    @Override
    public void offerFrame() {
        if (this.recording) {
            TextureRenderer reader = this.textureReader;
            if (reader != null) {
                // With a fixed texture, the current id is queued as it is, even when it is 0.
                if (reader.usingVulkan) {
                    TextureRenderer.frameQueue.offer(Long.valueOf(reader.textureId));
                    return;
                }
                // fall back to the configured texture id when none is set
                if (reader.textureId == 0L) {
                    reader.textureId = UserSettings.getLong(UserSettings.KEY_CAPTEXTURE_TEXTURE_ID, 0L);
                }
                long textureId = reader.textureId;
                // A zero id, even after the fallback from configuration key 102202, queues
                // nothing.
                if (textureId != 0L) {
                    TextureRenderer.frameQueue.offer(Long.valueOf(textureId));
                }
            }
        }
    }

    @Override
    public void startCapture() {
        // recording is set before the thread starts, so its loop condition is already true when it
        // runs.
        recording = true;
        new Thread(captureRunnable, "GR-ScreenCaptureThread").start();
    }

    @Override
    public void release() {
        LogUtil.e("PSR MediaRenderTextureEncoder", "release");
        if (textureReader != null) {
            // Calls VulkanRTSdk's Pause only when a renderer exists and configuration key 103202
            // equals 11.
            if (UserSettings.getInt(103202, 10) == 11) {
                LogUtil.e("PSR GetRenderTextureData", "RenderPause");
                VulkanRTSdk.getInstance().Pause();
            }
        }
        synchronized (captureLock) {
            // Held under captureLock so the base codec teardown cannot run alongside the capture
            // thread's own.
            super.release();
        }
    }

    /** Also wakes the capture thread, which waits on captureLock while paused. */
    @Override
    public void resume() {
        super.resume();
        synchronized (captureLock) {
            captureLock.notifyAll();
        }
    }

    @Override
    public void stopRecording() {
        super.stopRecording();
        // Clearing recording after the base stop ends the capture thread's loops. It also makes
        // the base drainEncoder and queueInput return without doing anything.
        recording = false;
        synchronized (captureLock) {
            captureLock.notifyAll();
        }
    }
}
