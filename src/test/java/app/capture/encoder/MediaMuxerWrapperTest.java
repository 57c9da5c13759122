/*
 * Robolectric tests for the audio recording path. A shadow AAC codec that copies its input to its
 * output and a silent microphone drive BgmMixAudioEncoder into MediaMuxerWrapper. The record
 * service's listener and a RecordStatus bus subscription collect what each step reports. setUp
 * installs the codec and creates the service before each test. record() runs one full start,
 * pause, resume and stop cycle and waits for the stop's report. The other tests check how paused
 * time is accounted for, the rules for registering encoders, draining on stop, mixing of
 * background music, and how encoder callbacks map to status codes.
 */
package app.capture.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.AudioFormat;
import android.media.MediaFormat;

import app.event.EventBus2;
import app.recorder.AudioSource;
import app.screen.record.service.RecordService;
import app.util.AppContext;
import com.rallaria.pandora.srp.media.record.ScreenRecordService;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.MediaCodecInfoBuilder;

/** The encoder core: muxer start and stop, the pause shift, and the record service's status mapping. */
@RunWith(RobolectricTestRunner.class)
public class MediaMuxerWrapperTest {
    /**
     * Each entry is "id,code" from RecordService.recordListener, in arrival order.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Event ids from the RecordStatus subscription, in arrival order.
     */
    private final List<Integer> statuses = new ArrayList<>();
    private ScreenRecordService service;

    /** A microphone that hands out a buffer of silence per read. */
    static class SilentSource implements AudioSource {
        public int getAudioSource() { return 1; }
        public int getBitRate() { return 64000; }
        public int getBufferSize() { return 2048; }
        public int getChannelConfig() { return 16; }
        public int getEncoding() { return AudioFormat.CHANNEL_IN_MONO; }
        public int getSampleRate() { return 44100; }
        public boolean init() { return true; }
        /**
         * Sleeps 5 ms per read so the encoder thread does not spin, then writes size zero bytes.
         * An interrupt ends the read with 0 bytes.
         */
        public int read(ByteBuffer buffer, int size) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return 0;
            }
            buffer.put(new byte[size]);
            return size;
        }
        public void flush() { }
        public void stop() { }
        public void release() { }
    }

    @Before
    public void setUp() {
        AppContext.context = RuntimeEnvironment.getApplication();
        MediaFormat aac = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build()).build());
        // The shadow codec's output is a byte copy of its input, with 4096-byte buffers, so every
        // queued chunk comes out as one output buffer.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        service = Robolectric.buildService(ScreenRecordService.class).create().get();
        RecordService.recordListener = (id, code, info) -> events.add(id + "," + code);
        // Collects the ids of status events 1000 through 1004 so tests can compare the order in
        // which they were posted.
        EventBus2.subscribe(event -> statuses.add(event.eventId), "RecordStatus", 1000, 1001, 1002, 1003, 1004);
    }

    private MediaMuxerWrapper record(String path, long millis) throws Exception {
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(path, service.renderCallback);
        // The encoder joins the muxer when it is constructed. Its thread starts before
        // prepareEncoders, so it is already running when startRecording is called.
        new BgmMixAudioEncoder(muxer, service.encoderCallback, new SilentSource()).startThread("GR-AudioEncoder");
        muxer.prepareEncoders();
        muxer.startRecording();
        // Polls for up to 3 s. The muxer starts once its single audio encoder has added a track.
        long end = System.currentTimeMillis() + 3000;
        while (!muxer.started && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue("muxer starts once its only encoder added a track", muxer.started);
        // With recordSink set to this muxer, the service's pauseRecord and resumeRecord reach it.
        // stopRecord sets recordSink back to null.
        RecordService.recordSink = muxer;
        service.pauseRecord();
        assertTrue(muxer.paused);
        service.resumeRecord();
        assertFalse(muxer.paused);
        Thread.sleep(millis);
        // Counts the reports before the stop, so the wait below ends at the first new report or
        // after 3 s.
        int reported = events.size();
        service.stopRecord();
        assertEquals(null, RecordService.recordSink);
        end = System.currentTimeMillis() + 3000;
        while (events.size() == reported && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return muxer;
    }

    @Test
    public void audioRecordingIsMuxedAndReportedByLength() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "2/TMP");
        dir.mkdirs();
        service.sessionId = 2;
        // Both clips run for about 100 ms, well under the 2000 ms durationLimit.
        service.durationLimit = 2000;

        RecordService.recordState = 1;
        record(new File(dir, "short.mp4").getPath(), 100);
        RecordService.recordState = 2;
        record(new File(dir, "long.mp4").getPath(), 100);

        // The type 1 clip reports stop code -18 with status 1001. The type 2 clip reports 1000
        // with status 1000, even though it lasted just as long.
        assertEquals("[2,-18, 2,1000]", events.toString());
        assertEquals("[1001, 1000]", statuses.toString());
        // type 2 is moved out of TMP/
        assertTrue(new File(dir.getParentFile(), "long.mp4").exists());
        assertFalse(new File(dir, "long.mp4").exists());
    }

    @Test
    public void pauseIsTakenOutOfTimestampsAndEncodersAreChecked() throws Exception {
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.mp4").getPath(), service.renderCallback);
        BgmMixAudioEncoder encoder = new BgmMixAudioEncoder(muxer, service.encoderCallback, new SilentSource());
        encoder.recording = true;
        long before = encoder.currentTimeUs();
        // The pause lasts at least 200 ms. pausedDurationUs absorbs it, so the encoder clock moves
        // less than 150 ms across the sleep.
        encoder.pause();
        Thread.sleep(200);
        encoder.resume();
        assertTrue(encoder.pausedDurationUs >= 200000);
        assertTrue(encoder.currentTimeUs() - before < 150000);
        // With lastPresentationTimeUs ahead of the clock, currentTimeUs returns that value rather
        // than a smaller one, so timestamps never go backwards.
        encoder.lastPresentationTimeUs = Long.MAX_VALUE / 2;
        assertEquals(Long.MAX_VALUE / 2, encoder.currentTimeUs());

        try {
            // The muxer already holds this test's encoder, so a second audio encoder for it throws
            // IllegalArgumentException.
            new BgmMixAudioEncoder(muxer, service.encoderCallback, new SilentSource());
            fail("a second audio encoder is refused");
        } catch (IllegalArgumentException expected) {
        }
        try {
            new BgmMixAudioEncoder(muxer, null, new SilentSource());
            fail("an encoder needs a listener");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void stopWritesEveryBufferLeftInTheCodec() throws Exception {
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(new File(RuntimeEnvironment.getApplication().getFilesDir(), "d.mp4").getPath(), service.renderCallback);
        List<Boolean> written = new ArrayList<>();
        // Overriding onFrameEncoded records one entry for each buffer written after it leaves the
        // codec.
        BgmMixAudioEncoder encoder = new BgmMixAudioEncoder(muxer, service.encoderCallback, new SilentSource()) {
            @Override
            public void onFrameEncoded(boolean isKeyFrame) {
                written.add(isKeyFrame);
            }
        };
        encoder.startCapture();
        encoder.startThread("GR-AudioEncoder");
        encoder.recording = true;
        // three chunks still in the codec when the stop comes
        for (int i = 0; i < 3; i++) {
            // Queues three 4-byte chunks with presentation times 0, 1 and 2, so they are still
            // pending in the codec when stopRecording is called.
            encoder.queueInput(ByteBuffer.wrap(new byte[4]), 4, i);
        }
        encoder.stopRecording();
        long end = System.currentTimeMillis() + 3000;
        // The stop must drain all three chunks before the encoder reports to the listener. The
        // wait ends at that first event or after 3 s.
        while (events.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(3, written.size());
    }

    @Test
    public void bgmIsMixedSampleBySample() throws Exception {
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(new File(RuntimeEnvironment.getApplication().getFilesDir(), "m.mp4").getPath(), service.renderCallback);
        short[] mixed = new short[2];
        BgmMixAudioEncoder[] encoder = new BgmMixAudioEncoder[1];
        encoder[0] = new BgmMixAudioEncoder(muxer, service.encoderCallback, new SilentSource() {
            int reads;

            @Override
            public int read(ByteBuffer buffer, int size) {
                if (reads++ == 0) {
                    // The first read supplies two 16-bit little-endian microphone samples, 1000
                    // and -3000.
                    buffer.order(ByteOrder.LITTLE_ENDIAN).putShort((short) 1000).putShort((short) -3000);
                    return 4;
                }
                // the buffer still holds what the first read mixed
                mixed[0] = buffer.order(ByteOrder.LITTLE_ENDIAN).getShort(0);
                mixed[1] = buffer.getShort(2);
                // Setting stopping ends feedAudio's loop after this read.
                encoder[0].stopping = true;
                return 0;
            }
        });
        encoder[0].startCapture();
        encoder[0].recording = true;
        // One channel makes the four background-music bytes two mono samples.
        BgmMixAudioEncoder.channelCount = 1;
        encoder[0].bgmData = new byte[]{(byte) 0x38, (byte) 0xff, (byte) 0xe8, (byte) 0x03}; // -200, 1000
        encoder[0].bgmLength = 4;
        encoder[0].bgmReady = true;
        // Runs the mixing loop directly on the test thread, so no encoder thread is involved.
        BgmMixAudioEncoder.feedAudio(encoder[0]);
        // Each output is the average of the microphone and music samples: (1000 + -200) / 2 = 400
        // and (-3000 + 1000) / 2 = -1000.
        assertEquals(400, mixed[0]);
        assertEquals(-1000, mixed[1]);
    }

    @Test
    public void encoderEventsMapToRecordStatuses() {
        EncoderBase.EncoderListener callback = service.encoderCallback;
        callback.onStartSuccess();
        callback.onAudioRecordFail();
        callback.onCreateVirtualDisplayFail();
        callback.onGetGameEGLSurfaceFail();
        callback.onCreateVulkanDisplayFail();
        callback.onStopFail(null);
        // onStartSuccess posts 1002, and onAudioRecordFail posts 1004 without a listener event.
        // The three display and surface failures each post 1003, and onStopFail posts 1001 with
        // listener code -911 under id 2.
        assertEquals("[1002, 1004, 1003, 1003, 1003, 1001]", statuses.toString());
        assertEquals("[1,1002, 1,1003, 1,1003, 1,1003, 2,-911]", events.toString());
    }
}
