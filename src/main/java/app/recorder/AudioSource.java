/*
 * Audio input contract: init prepares capture, read fills a buffer, and flush, stop and release
 * end it, while the getters report the capture format.
 */
package app.recorder;

import java.nio.ByteBuffer;

public interface AudioSource {
    int getAudioSource();

    int getBitRate();

    int getBufferSize();

    int getChannelConfig();

    int getEncoding();

    int getSampleRate();

    boolean init();

    int read(ByteBuffer buffer, int size);

    void flush();
    void stop();
    void release();
}
