package app.media.capture.encoder.video.record;

import app.capture.encoder.EncoderBase;
import app.capture.encoder.RenderTextureEncoder;

import com.rallaria.pandora.srp.media.record.SurfaceRecordService;

/**
 * Records the game's render texture (GL texture or Vulkan image) set by setCaptureTexture; each
 * onPostRender hands the encoder a frame. Built with new, like SurfaceRecordService.
 */
public class TextureRecordService extends SurfaceRecordService {
    @Override
    protected EncoderBase createEncoder(int width, int height, int bitRate) {
        return new RenderTextureEncoder(recordSink, encoderCallback, width, height, bitRate);
    }

    @Override
    public void setCaptureTexture(long handle, int width, int height) {
        EncoderBase current = encoder;
        if (current != null) {
            current.setTextureId(handle, width, height);
        }
    }
}
