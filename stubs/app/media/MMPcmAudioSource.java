// Stand-in for the game audio engine's (Wwise) PCM tap, which only the native engine feeds: it
// never starts, so the record services report onAudioRecordFail and record video alone.
package app.media;

import app.recorder.AudioSource;

import java.nio.ByteBuffer;

public class MMPcmAudioSource implements AudioSource {
    public int getAudioSource() {
        return 2;
    }

    public int getBitRate() {
        return 128000;
    }

    public int getBufferSize() {
        return 4096;
    }

    public int getChannelConfig() {
        return 16;
    }

    public int getEncoding() {
        return 12;
    }

    public int getSampleRate() {
        return 48000;
    }

    /** No engine feeds PCM here. */
    public boolean init() {
        return false;
    }

    public int read(ByteBuffer buffer, int size) {
        return 0;
    }

    public void flush() {
    }

    public void stop() {
    }

    public void release() {
    }
}
