/*
 * Holds the H.264 surface-input setup and key-frame pacing shared by the screen and surface
 * encoders. configureEncoder scans the platform codec list for an encoder of the requested MIME
 * type that accepts surface input, builds a MediaFormat from the size, bitrate and a
 * switch-controlled frame rate, tunes bitrate mode, profile and level where the platform allows,
 * and returns the codec's input surface. Subclasses then start the codec. onFrameEncoded counts
 * non-key frames and asks the codec for a sync frame once the count passes syncFrameThreshold.
 */
package app.capture.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Range;
import android.view.Surface;

import com.rallaria.pandora.srp.util.log.LogUtil;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;

import java.io.IOException;

public abstract class MediaVideoEncoderBase extends EncoderBase {

    private static final String TAG = "PSR MediaVideoEncoderBase";

    public final int bitrate;
    public int frameCounter;
    public int syncFrameThreshold;
    public final int width;
    public final int height;

    /**
     * Only surface input is accepted, so configureEncoder picks only a codec that lists
     * COLOR_FormatSurface.
     */
    public static int[] supportedColorFormats = {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
    };

    public MediaVideoEncoderBase(final MediaMuxerWrapper muxer, final EncoderListener listener,
                          final int width, final int height, final int bitrate) {
        super(muxer, listener);
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        // Starts at 45 and is replaced by configureEncoder with 1.5 times the frame rate.
        syncFrameThreshold = 90 / 2;
        frameCounter = 0;
    }

    @Override
    public void signalEndOfStream() {
        // Valid only for a codec fed through an input surface; endOfStream also ends the
        // subclasses' frame-pacing loops.
        codec.signalEndOfInputStream();
        endOfStream = true;
    }

    @Override
    public void onFrameEncoded(final boolean isKeyFrame) {
        if (isKeyFrame) {
            frameCounter = 0;
        } else {
            // Post-increment compares the old count: with a threshold of 45, the 46th non-key
            // frame in a row resets the counter and requests a sync frame, and any key frame
            // resets it early.
            if (frameCounter++ >= syncFrameThreshold) {
                frameCounter = 0;
                final Bundle params = new Bundle();
                params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                codec.setParameters(params);
            }
        }
    }

    public Surface configureEncoder(final String mimeType,
                                       final int defaultFrameRate) throws IOException {
        // The per-track state inherited from the base is reset before a new codec is made.
        trackIndex = -1;
        endOfStream = false;
        trackAdded = false;
        final int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo encoderInfo = null;
        for (int i = 0; i < numCodecs && encoderInfo == null; i++) {
            final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }

            final String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    final MediaCodecInfo.CodecCapabilities caps;
                    try {
                        // Priority is raised only for the capability query and restored in
                        // finally, even if the query throws.
                        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                        caps = codecInfo.getCapabilitiesForType(mimeType);
                    } finally {
                        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                    }
                    int selectedColorFormat = 0;
                    boolean found = false;
                    for (int k = 0; k < caps.colorFormats.length && !found; k++) {
                        for (int l = 0; l < supportedColorFormats.length; l++) {
                            if (supportedColorFormats[l] == caps.colorFormats[k]) {
                                selectedColorFormat = caps.colorFormats[k];
                                found = true;
                                break;
                            }
                        }
                    }
                    if (selectedColorFormat == 0) {
                        LogUtil.e(TAG, "couldn't find a good color format for " + codecInfo.getName() + " / " + mimeType);
                    }
                    // Only a codec offering a listed color format is chosen; the outer loop stops
                    // at the first such codec.
                    if (selectedColorFormat > 0) {
                        encoderInfo = codecInfo;
                        break;
                    }
                }
            }
        }
        if (encoderInfo == null) {
            throw new IllegalArgumentException("Unable to find an appropriate codec for " + mimeType);
        }
        // The switch overrides the caller's default; with 30 fps the threshold becomes (int) 45.0
        // = 45 frames.
        final int frameRate = UserSettings.getInt(UserSettings.KEY_CODEC_FRAME_RATE, defaultFrameRate);
        syncFrameThreshold = (int) (1.5f * frameRate);

        final MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_MAX_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            format.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, frameRate);
        }
        // Asks for a key frame every second, on top of the sync requests from onFrameEncoded.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        // VBR is the default and may be replaced by CQ below.
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);

        // The encoder is created by type, so it need not be the codec found in the scan; its own
        // capabilities are queried again below.
        codec = MediaCodec.createEncoderByType(mimeType);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && UserSettings.getBoolean(UserSettings.KEY_CODEC_PROFILE_HIGH_SUPPORT, true)) {
            final MediaCodecInfo.CodecCapabilities cap = codec.getCodecInfo().getCapabilitiesForType(mimeType);
            final MediaCodecInfo.EncoderCapabilities encoder = cap.getEncoderCapabilities();
            if (encoder.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ)) {
                // When CQ is supported it replaces VBR, and quality is set to the top of the
                // codec's quality range.
                format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ);
                final Range<Integer> range = encoder.getQualityRange();
                format.setInteger(MediaFormat.KEY_QUALITY, range.getUpper());
            }
            final boolean mediaProfileLevelAdjuster = UserSettings.getBoolean(UserSettings.KEY_AUTO_PROFILE_LEVEL, true);
            for (MediaCodecInfo.CodecProfileLevel profileLevel : cap.profileLevels) {
                // Only the first High profile entry is used; with the adjuster on its level is
                // capped at AVCLevel42, and the profile key itself is set only when the second
                // switch allows it.
                if (profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh) {
                    int level = profileLevel.level;
                    if (mediaProfileLevelAdjuster) {
                        if (level > MediaCodecInfo.CodecProfileLevel.AVCLevel42) {
                            level = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
                        }
                    }
                    format.setInteger(MediaFormat.KEY_LEVEL, level);
                    final boolean enable = UserSettings.getBoolean(UserSettings.KEY_SET_KEYPROFILE,
                            DefaultSettings.getInstance().getSupportMediaKeyProfile());
                    if (enable) {
                        format.setInteger(MediaFormat.KEY_PROFILE, profileLevel.profile);
                    }
                    break;
                }
            }
        }

        LogUtil.i(TAG, "format: " + format);

        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface has to be created after configure and before the caller starts the
        // codec.
        return codec.createInputSurface();
    }
}
