/*
 * Captures microphone audio with AudioRecord at 44100 Hz, trying several input sources until one
 * initializes, and only while the game's inner-audio capture is disabled. init must succeed before
 * read returns data; read returns 0 when no recorder exists. stop and release act on whichever
 * recorder init kept.
 */
package app.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.rallaria.pandora.srp.util.log.LogUtil;

import com.rallaria.pandora.srp.cache.DefaultSettings;

import java.nio.ByteBuffer;

public class SystemAudioSource implements AudioSource {
    // Audio sources tried in this order until one initializes
    public static final int[] AUDIO_SOURCES = {1, 0, 5, 7, 6};
    public AudioRecord audioRecord;

    @Override
    public int getAudioSource() {
        return 1;
    }

    @Override
    public int getBitRate() {
        return 64000;
    }

    @Override
    public int getBufferSize() {
        return 1024;
    }

    @Override
    public int getChannelConfig() {
        return 16;
    }

    @Override
    public int getEncoding() {
        return 16;
    }

    @Override
    public int getSampleRate() {
        return 44100;
    }

    @Override
    public void flush() {
    }

    @Override
    public void stop() {
        if (this.audioRecord != null) {
            try {
                this.audioRecord.stop();
            } catch (Exception e) {
                LogUtil.e("PSR SystemAudioRecord", "Stop exception", e);
            }
        }
    }

    @Override
    public void release() {
        if (this.audioRecord != null) {
            this.audioRecord.release();
        }
    }

    @Override
    public boolean init() {
        // With inner audio enabled, init returns false without creating a recorder.
        if (DefaultSettings.getInstance().getSupportMusicInGame()) {
            return false;
        }
        boolean started = false;
        try {
            // 25600 bytes is used unless the platform minimum is larger; then the minimum is
            // rounded up to the next 1024-byte step and doubled, e.g. 30000 gives (29 + 1) × 2048
            // = 61440.
            int bufferSize = 25600;
            int minBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (25600 < minBufferSize) {
                bufferSize = ((minBufferSize / 1024) + 1) * 2048;
            }
            int[] sources = AUDIO_SOURCES;
            int length = sources.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                }
                int source = sources[i];
                try {
                    this.audioRecord = new AudioRecord(source, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                    // Any other state counts as a failed source and the next one is tried.
                    if (this.audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                        this.audioRecord.release();
                        this.audioRecord = null;
                    }
                } catch (Exception e) {
                    // A constructor exception also counts as a failed source rather than ending
                    // the search.
                    this.audioRecord = null;
                }
                if (this.audioRecord != null) {
                    break;
                }
                i++;
            }
            if (this.audioRecord != null) {
                this.audioRecord.startRecording();
                // Any other recording state after startRecording is logged as denied permission
                // and init returns false, though the recorder stays assigned.
                if (this.audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    LogUtil.e("PSR SystemAudioRecord", "audioRecord permission denied");
                } else {
                    started = true;
                }
            }
        } catch (Exception e) {
            LogUtil.e("PSR SystemAudioRecord", "Init AudioCapture", e);
        }
        return started;
    }

    @Override
    public int read(ByteBuffer buffer, int limit) {
        if (this.audioRecord != null) {
            // Returns AudioRecord's byte count, or its negative error code, unchanged.
            return this.audioRecord.read(buffer, limit);
        }
        return 0;
    }
}
