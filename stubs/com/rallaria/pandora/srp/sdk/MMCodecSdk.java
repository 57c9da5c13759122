// Stand-in for the native codec SDK (libMMCodecSdk), as far as recording calls it: AudioDecode
// writes the BGM asset's length of 16-bit PCM silence (no native AAC decoder here). The video
// cut/merge library is not loaded, so its callers report that.
package com.rallaria.pandora.srp.sdk;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import app.util.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MMCodecSdk {
    private static final MMCodecSdk instance = new MMCodecSdk();

    public static MMCodecSdk getInstance() {
        return instance;
    }

    public void systemLoadLibrary() {
    }

    /** The cut/merge library is not part of this build. */
    public boolean isSystemLoadSuccess() {
        return false;
    }

    public void SetCallback(Class<RecordCallback> type, RecordCallback callback) {
        throw new UnsupportedOperationException("libMMCodecSdk is not loaded");
    }

    public void VideoCutMerge(VideoCutAudioInfo[] infos) {
        throw new UnsupportedOperationException("libMMCodecSdk is not loaded");
    }

    public void SetLogLevel(int level) {
    }

    public void EnableVariableIsRecording(boolean enable) {
    }

    public void SetWwiseListenerStatus(boolean status) {
    }

    /**
     * Writes getDir("VRecorder")/BGM&lt;n&gt;-&lt;rate&gt;.pcm for asset BGM&lt;n&gt;.aac: as many
     * 16-bit frames at sampleRate as the asset lasts, in its channel count, all silent.
     */
    public void AudioDecode(AssetManager assets, String file, int sampleRate) {
        try (AssetFileDescriptor afd = assets.openFd(file)) {
            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            MediaFormat format = extractor.getTrackFormat(0);
            extractor.release();
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            long durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
            long bytes = durationUs * sampleRate / 1000000L * channels * 2;
            int id = Integer.parseInt(file.replaceAll("\\D", ""));
            File out = new File(AppContext.context.getDir("VRecorder", Context.MODE_PRIVATE), String.format("BGM%d-%5d.pcm", id, sampleRate));
            try (FileOutputStream stream = new FileOutputStream(out)) {
                byte[] block = new byte[8192];
                for (long left = bytes; left > 0; left -= block.length) {
                    stream.write(block, 0, (int) Math.min(block.length, left));
                }
            }
        } catch (IOException | RuntimeException e) {
            // no decodable asset: no PCM file, and the encoder records without BGM
        }
    }
}
