// Stand-in for the native codec SDK (libMMCodecSdk): AudioDecode writes the BGM asset's length
// of 16-bit PCM silence (no native AAC decoder here); VideoCutMerge cuts each job's kept spans out
// of its source with MediaExtractor and joins them with MediaMuxer, then calls back onStatus and
// onVideoTime with the spans it wrote; a source it cannot read, or one with no sample in its kept
// spans (a device's muxer cannot stop with nothing written), fails the run (onStatus -1).
package com.rallaria.pandora.srp.sdk;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import app.util.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MMCodecSdk {
    private static final MMCodecSdk instance = new MMCodecSdk();

    public static MMCodecSdk getInstance() {
        return instance;
    }

    private RecordCallback callback;

    public void systemLoadLibrary() {
    }

    /** Nothing native needs loading: the cut and merge run on Android's media classes. */
    public boolean isSystemLoadSuccess() {
        return true;
    }

    public void SetCallback(Class<RecordCallback> type, RecordCallback callback) {
        this.callback = callback;
    }

    /**
     * On a worker thread, writes each job's destVideoPath from its srcVideoPath and its non-null
     * spans (ms), reports onStatus(0, percent done) after each job, then onVideoTime with each
     * job's span starts and ends in the source as written (0, 0 for a dropped span). A job whose
     * source it cannot cut, or whose spans hold none of its samples, is reported as onStatus(-1, percent done before it), and nothing more.
     */
    public void VideoCutMerge(final VideoCutAudioInfo[] infos) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long[][] starts = new long[infos.length][];
                long[][] ends = new long[infos.length][];
                for (int i = 0; i < infos.length; i++) {
                    Timestamp[] spans = infos[i].timestamps == null ? new Timestamp[0] : infos[i].timestamps;
                    starts[i] = new long[spans.length];
                    ends[i] = new long[spans.length];
                    try {
                        cut(infos[i].srcVideoPath, infos[i].destVideoPath, spans, starts[i], ends[i]);
                    } catch (Exception e) {
                        callback.onStatus(-1, 100 * i / infos.length, infos);
                        return;
                    }
                    callback.onStatus(0, 100 * (i + 1) / infos.length, infos);
                }
                callback.onVideoTime(starts, ends, infos);
            }
        }, "MMCodecSdk-VideoCutMerge").start();
    }

    /** Writes the samples of every track that lie in the spans, back to back, into dest. */
    private static void cut(String src, String dest, Timestamp[] spans, long[] starts, long[] ends) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(src);
            if (extractor.getTrackCount() == 0) {
                throw new IOException("no tracks in " + src);
            }
            muxer = new MediaMuxer(dest, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] tracks = new int[extractor.getTrackCount()];
            for (int t = 0; t < tracks.length; t++) {
                tracks[t] = muxer.addTrack(extractor.getTrackFormat(t));
                extractor.selectTrack(t);
            }
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long writtenUs = 0;
            for (int j = 0; j < spans.length; j++) {
                if (spans[j] == null) {
                    continue;
                }
                long fromUs = spans[j].startTime * 1000;
                long toUs = spans[j].endTime * 1000;
                long firstUs = -1;
                long lastUs = fromUs;
                extractor.seekTo(fromUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                while (true) {
                    int size = extractor.readSampleData(buffer, 0);
                    long timeUs = extractor.getSampleTime();
                    if (size < 0 || timeUs > toUs) {
                        break;
                    }
                    if (timeUs >= fromUs) {
                        if (firstUs < 0) {
                            firstUs = timeUs;
                        }
                        info.set(0, size, writtenUs + timeUs - firstUs, extractor.getSampleFlags());
                        muxer.writeSampleData(tracks[extractor.getSampleTrackIndex()], buffer, info);
                        lastUs = timeUs;
                    }
                    extractor.advance();
                }
                if (firstUs >= 0) {
                    // the span of the source that was written, in ms
                    starts[j] = firstUs / 1000;
                    ends[j] = lastUs / 1000;
                    writtenUs += lastUs - firstUs + 1;
                }
            }
            if (writtenUs == 0) {
                throw new IOException("no sample of " + src + " in the kept spans");
            }
            muxer.stop();
        } finally {
            extractor.release();
            if (muxer != null) {
                muxer.release();
            }
        }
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
