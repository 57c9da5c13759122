/*
 * Runs one media encoder on its own thread and writes its output into a muxer that it shares with
 * another encoder. Callers ask for work through requestFrame, which raises a counter under lock
 * and wakes run(). Each counted request makes run() call drainEncoder once, and that call moves at
 * most one encoded buffer from the MediaCodec into the muxer. The first output-format change adds
 * this encoder's track and starts the muxer once every registered encoder has done the same,
 * blocking until then. startRecording must come before any request, and stopRecording makes run()
 * drain, queue end-of-stream, drain until the end-of-stream buffer comes out and release.
 */
package app.capture.encoder;


import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public abstract class EncoderBase implements Runnable {
    /**
     * Guards recording, stopping, paused, pendingFrames and pausedDurationUs between caller
     * threads and the run() thread, and is the monitor run() waits on.
     */
    public final Object lock = new Object();
    public final WeakReference muxerRef;
    public final EncoderListener listener;
    public volatile boolean recording;
    public volatile boolean stopping;
    public volatile boolean paused;
    /**
     * Number of drain requests not yet served; each one makes run() call drainEncoder once, so
     * bursts of requests are all kept.
     */
    public int pendingFrames;
    public MediaCodec codec;
    public boolean endOfStream;
    public boolean trackAdded;
    public int trackIndex;
    /**
     * Timestamp of the last written sample; currentTimeUs never returns less than this, so muxer
     * timestamps never go backwards.
     */
    public long lastPresentationTimeUs = 0;
    public MediaCodec.BufferInfo bufferInfo;
    /**
     * Total time spent paused, subtracted from the clock so that the output has no gap for the
     * pause.
     */
    public long pausedDurationUs = 0;
    public long pauseStartUs;
    public boolean released;

    public abstract void startCapture() throws IOException;

    public abstract void prepare();

    /**
     * Hook called after each sample is written, with true when the codec flagged the buffer as a
     * key frame; it does nothing by default.
     */
    public void onFrameEncoded(boolean isKeyFrame) {
    }

    public abstract void setTextureId(long textureId,int mVideoWidth,int mVideoHeight);

    public abstract void offerFrame();

    /**
     * Blocks until the codec gives an input buffer, polling every 10 ms, and queues at most one
     * buffer; it returns at once if recording is false or becomes false.
     */
    public void queueInput(ByteBuffer buffer, int length, long presentationTimeUs) {
        if (!this.recording) {
            return;
        }
        while (this.recording) {
            int inputBufferIndex = this.codec.dequeueInputBuffer(10000L);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = this.codec.getInputBuffer(inputBufferIndex);
                if (buffer != null) {
                    inputBuffer.put(buffer);
                }
                // A zero or negative length queues an empty buffer with the end-of-stream flag and
                // sets endOfStream, which changes how drainEncoder treats an empty poll.
                if (length <= 0) {
                    // empty input marks the end of the stream
                    this.endOfStream = true;
                    this.codec.queueInputBuffer(inputBufferIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    this.codec.queueInputBuffer(inputBufferIndex, 0, length, presentationTimeUs, 0);
                }
                return;
            }
        }
    }

    /**
     * Moves at most one output buffer into the muxer per call. Empty polls before end-of-stream
     * give up after six tries of 10 ms each, while after end-of-stream they repeat until data
     * arrives or recording ends.
     */
    public void drainEncoder() {
        if (this.codec != null) {
            ByteBuffer[] encoderOutputBuffers = this.codec.getOutputBuffers();
            // The muxer is held weakly, so it may be gone; in that case nothing is drained.
            MediaMuxerWrapper muxer = (MediaMuxerWrapper) this.muxerRef.get();
            if (muxer == null) {
                LogUtil.w("PSR MediaEncoder", "muxer is unexpectedly null");
                return;
            }
            int count = 0;
            while (this.recording) {
                int encoderStatus = this.codec.dequeueOutputBuffer(this.bufferInfo, 10000L);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!this.endOfStream) {
                        count++;
                        if (count > 5) {
                            return;
                        }
                    } else {
                        // After end-of-stream is queued, polling goes on without limit so that the
                        // final flagged buffer is not missed.
                        continue;
                    }
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    encoderOutputBuffers = this.codec.getOutputBuffers();
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // A second format change would need a second track, which a started muxer
                    // cannot take.
                    if (this.trackAdded) {
                        throw new RuntimeException("format changed twice");
                    }
                    MediaFormat format = this.codec.getOutputFormat();
                    synchronized (muxer) {
                        if (muxer.started) {
                            throw new IllegalStateException("muxer already started");
                        }
                        this.trackIndex = muxer.muxer.addTrack(format);
                    }
                    this.trackAdded = true;
                    boolean isMuxerStarted = false;
                    synchronized (muxer) {
                        muxer.startedCount++;
                        // The muxer starts only when the last registered encoder adds its track;
                        // for example, with video and audio registered (encoderCount 2), the first
                        // encoder raises startedCount to 1 and waits, and the second raises it to
                        // 2 and starts it.
                        if (muxer.encoderCount > 0 && muxer.startedCount == muxer.encoderCount) {
                            muxer.muxer.start();
                            muxer.started = true;
                            muxer.notifyAll();
                        }
                        isMuxerStarted = muxer.started;
                    }
                    // Waits in 100 ms steps for the other encoder to start the muxer, because
                    // writing samples before start is not allowed; an interrupt ends the drain.
                    if (!isMuxerStarted) {
                        synchronized (muxer) {
                            while (true) {
                                synchronized (muxer) {
                                    isMuxerStarted = muxer.started;
                                }
                                if (isMuxerStarted) {
                                    break;
                                }
                                try {
                                    muxer.wait(100L);
                                } catch (InterruptedException e) {
                                    return;
                                }
                            }
                        }
                    }
                } else if (encoderStatus >= 0) {
                    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                    if (encodedData == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                    }
                    // codec config data is not written as a sample
                    if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // Codec-config buffers get size 0, so they are released without
                        // being written.
                        this.bufferInfo.size = 0;
                    }
                    if (this.bufferInfo.size != 0) {
                        if (!this.trackAdded) {
                            throw new RuntimeException("drain:muxer hasn't started");
                        }
                        // While paused, encoded buffers are dropped rather than written, and the
                        // timestamp does not advance.
                        if (!this.paused) {
                            // The codec's own timestamp is replaced by the pause-adjusted wall
                            // clock.
                            this.bufferInfo.presentationTimeUs = currentTimeUs();
                            synchronized (muxer) {
                                if (muxer.startedCount > 0) {
                                    MediaMuxer mediaMuxer = muxer.muxer;
                                    if (mediaMuxer != null) {
                                        mediaMuxer.writeSampleData(this.trackIndex, encodedData, this.bufferInfo);
                                    }
                                }
                            }
                            this.lastPresentationTimeUs = this.bufferInfo.presentationTimeUs;
                            onFrameEncoded((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
                        }
                    }
                    this.codec.releaseOutputBuffer(encoderStatus, false);
                    // The end-of-stream flag on an output buffer clears recording, which stops
                    // any further drain or queue call.
                    if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        this.recording = false;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Registering with the wrapper raises its encoderCount, which decides when the muxer can
     * start; a null listener or wrapper throws before anything is registered.
     */
    public EncoderBase(MediaMuxerWrapper muxerWrapper, EncoderListener listener) {
        if (listener == null) {
            throw new NullPointerException("MediaEncoderListener is null");
        } else if (muxerWrapper == null) {
            throw new NullPointerException("MediaMuxerWrapper is null");
        } else {
            this.muxerRef = new WeakReference(muxerWrapper);
            muxerWrapper.addEncoder(this);
            this.listener = listener;
            this.released = false;
        }
    }

    /**
     * The caller holds lock while starting the thread and then waits on it, so run()'s notify can
     * only land after wait() has released the lock; this returns once run() has reset its state.
     */
    public void startThread(String name) {
        synchronized (this.lock) {
            this.bufferInfo = new MediaCodec.BufferInfo();
            Thread thread = new Thread(this, name);
            thread.start();
            try {
                this.lock.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Returns false and counts nothing when not recording or already stopping.
     */
    public boolean requestFrame() {
        synchronized (lock) {
            if (!this.recording || this.stopping) {
                return false;
            }
            this.pendingFrames++;
            lock.notifyAll();
            return true;
        }
    }

    /**
     * Serves one drain per pending request and otherwise sleeps on lock until notified. The stop
     * path drains, queues end-of-stream and drains until the end-of-stream buffer comes out (or
     * the muxer is gone), so output already queued is written before release.
     */
    public void run() {
        synchronized (this.lock) {
            this.stopping = false;
            this.pendingFrames = 0;
            this.lock.notify();
        }
        while (true) {
            boolean isStopping = false;
            boolean hasPendingFrame = false;
            synchronized (this.lock) {
                isStopping = this.stopping;
                if (this.pendingFrames > 0) {
                    hasPendingFrame = true;
                }
                if (hasPendingFrame) {
                    this.pendingFrames--;
                }
            }
            try {
                if (isStopping) {
                    drainEncoder();
                    signalEndOfStream();
                    while (this.recording && this.endOfStream && this.muxerRef.get() != null) {
                        drainEncoder();
                    }
                    release();
                    break;
                }

                if (hasPendingFrame) {
                    drainEncoder();
                } else {
                    synchronized (this.lock) {
                        if (!this.stopping && this.pendingFrames == 0) {
                            this.lock.wait();
                        }
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt ends the loop without release, while any other failure releases
                // first.
                break;
            } catch (Exception e) {
                LogUtil.e("PSR MediaEncoder", "Encoder loop error:" + e.getMessage());
                release();
                break;
            }
        }
        // Leaves the encoder marked as stopped whichever way the loop ended, so later requestFrame
        // calls return false.
        synchronized (this.lock) {
            this.stopping = true;
            this.recording = false;
        }
    }

    /**
     * Monotonic clock in microseconds minus the total paused time.
     */
    public long currentTimeUs() {
        long result;
        synchronized (lock) {
            result = System.nanoTime() / 1000 - this.pausedDurationUs;
        }
        if (result < this.lastPresentationTimeUs) {
            // The expression reduces to lastPresentationTimeUs; for example, a last value of 5000
            // and a computed 4800 give 5000 - 4800 + 4800 = 5000.
            result = this.lastPresentationTimeUs - result + result;
        }

        return result;
    }

    /**
     * Only while recording and not stopping; the start time kept here is used by resume to add to
     * pausedDurationUs.
     */
    public void pause() {
        synchronized (lock) {
            if (this.recording && !this.stopping) {
                this.paused = true;
                this.pauseStartUs = System.nanoTime() / 1000;
                lock.notifyAll();
            }

        }
    }

    /**
     * Runs once, guarded by released. It stops the codec, then either releases this encoder's
     * share of the muxer (if a track was added) or reports the stop straight away.
     */
    public void release() {
        if (this.released) {
            return;
        }
        this.released = true;
        this.recording = false;

        MediaMuxerWrapper muxerWrapper;
        if (this.codec != null) {
            try {
                this.codec.stop();
                this.codec.release();
                this.codec = null;
            } catch (Exception e) {
                // stop() may have failed, so release is still tried before the reference is
                // dropped.
                if (this.codec != null) {
                    this.codec.release();
                }
                this.codec = null;
                LogUtil.e("PSR MediaEncoder", "failed releasing MediaCodec", e);
            }
        }

        if (this.trackAdded) {
            if (this.muxerRef != null) {
                muxerWrapper = (MediaMuxerWrapper) this.muxerRef.get();
            } else {
                muxerWrapper = null;
            }

            if (muxerWrapper != null) {
                try {
                    // Lowers the wrapper's startedCount; the last encoder to do this stops the
                    // muxer.
                    muxerWrapper.stopMuxer();
                } catch (Exception e) {
                    if (this.listener != null) {
                        this.listener.onStopFail(this);
                    }
                    LogUtil.e("PSR MediaEncoder", "failed stopping muxer", e);
                }
            }
        } else if (this.listener != null) {
            // No track was added, so the muxer was never joined; the stop is reported directly.
            LogUtil.i("PSR MediaEncoder", "muxer not started");
            this.listener.onStopFail(this);
        }

        this.bufferInfo = null;

    }

    public void resume() {
        synchronized (lock) {
            if (this.recording && !this.stopping && this.paused) {
                // For example, a pause at 10,000,000 µs and a resume at 12,500,000 µs add
                // 2,500,000 µs, so later timestamps go on from where the pause began.
                long durationUs = System.nanoTime() / 1000 - this.pauseStartUs;
                this.pausedDurationUs += durationUs;
                this.paused = false;
                lock.notifyAll();
            }
        }
    }

    /**
     * An empty input with the current timestamp; queueInput turns it into the end-of-stream
     * buffer.
     */
    public void signalEndOfStream() {
        queueInput(null, 0, currentTimeUs());
    }

    /**
     * Resets stopping and paused, so an encoder can record again after a stop finishes.
     */
    public void startRecording() {
        LogUtil.v("PSR MediaEncoder", "startRecording");
        synchronized (lock) {
            this.recording = true;
            this.stopping = false;
            this.paused = false;
            lock.notifyAll();
        }
    }

    public void stopRecording() {
        LogUtil.v("PSR MediaEncoder", "stopRecording");
        synchronized (lock) {
            // A second stop, or a stop before recording, is ignored; the notify wakes run() so
            // that it sees the stop.
            if (this.recording && !this.stopping) {
                this.stopping = true;
                lock.notifyAll();
            }
        }
    }

    /**
     * Encoder events: 1002 on start, 1003 for any surface or display setup failure, 1004 for audio
     * and 1001 for a stop failure (RecordService.encoderCallback).
     */
    public interface EncoderListener {
        void onStartSuccess();

        void onAudioRecordFail();

        void onSurfaceSetupFail();

        void onWindowSurfaceFail();

        void onCreateVirtualDisplayFail();

        void onCreateVulkanDisplayFail();

        void onStopFail(EncoderBase encoder);

        default void onGetGameEGLSurfaceFail() {
            onSurfaceSetupFail();
        }

        default void onGetDefaultDisplay() {
            onSurfaceSetupFail();
        }

        default void onInitializeDisplayFail() {
            onSurfaceSetupFail();
        }

        default void onCreateContextFail() {
            onSurfaceSetupFail();
        }
    }
}
