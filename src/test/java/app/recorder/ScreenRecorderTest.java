/*
 * Robolectric tests for system screen recording through ScreenRecorder. setUp registers the
 * screen-capture prompt activity, makes bindService return ScreenRecordService's binder, and logs
 * listener events as "id,code,info". The tests cover the prompt and the settings written into its
 * answer, unbinding after an early stop, and a wake-up race in MediaScreenEncoder's capture
 * thread. They also cover a record and stop driven from the panel, the minimum-duration check, and
 * the cancel, low-disk and RecordControllerActivity relay paths. encoders() installs shadow AVC
 * and AAC codecs and a microphone source. accepted() builds an approval intent that carries a
 * projection binder.
 */
package app.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

import app.capture.encoder.MediaMuxerWrapper;
import app.capture.encoder.MediaScreenEncoder;
import app.controller.RecorderController;
import app.fenterix.RecordDialog;
import app.screen.record.service.RecordService;
import app.util.AppContext;
import app.util.TaskRunner;
import com.rallaria.pandora.srp.ScreenRecordAssistant;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.record.ScreenRecordService;
import com.rallaria.pandora.srp.util.RecordControllerActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** System screen recording: the capture prompt, its answer, the service start and the activity relay. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderTest {
    /**
     * Prefix of the extras the recorder writes into the prompt's answer before handing it to the
     * service.
     */
    private static final String EXTRA = "com.rallaria.pandora.nsr.RecordService.EXTRA_";
    /**
     * Encoder and service threads add events while awaitEvent streams over the list, so a
     * copy-on-write list lets both run without a ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Activity host;
    private ScreenRecorder recorder;
    private ScreenRecordService service;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        TaskRunner.activity = host;
        AppContext.context = host.getApplicationContext();
        // The flag is static, so it is reset here to stop a recording state from leaking between
        // tests.
        RecordService.recording = false;
        // the system's part: the projection prompt activity and the bound record service
        MediaProjectionManager manager = host.getSystemService(MediaProjectionManager.class);
        Intent prompt = manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay());
        // Registering the prompt's component lets startActivityForResult resolve it in
        // Robolectric.
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(prompt.getComponent());
        service = Robolectric.buildService(ScreenRecordService.class).create().get();
        // Any bindService call for ScreenRecordService connects to this already created service.
        shadowOf(host.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(host, ScreenRecordService.class), new ComponentName(host, ScreenRecordService.class), service.onBind(null));
        recorder = new ScreenRecorder(host);
        recorder.setRecordListener((id, code, info) -> events.add(id + "," + code + "," + info));
        ScreenRecordAssistant.mScreenRecordMgr = recorder;
    }

    @Test
    public void promptThenServiceStartsWithTheSettings() {
        // With key 100001 at 1, the answer is expected to carry 854x480 at 2000000 bps. The key
        // goes back to 2 at the end.
        UserSettings.put(100001, 1);
        recorder.prepareRecordEnv(1);
        ShadowLooper.idleMainLooper();
        assertTrue(recorder.captureService instanceof ScreenRecordService);
        ShadowActivity.IntentForResult prompt = shadowOf(host).getNextStartedActivityForResult();
        // prepareRecordEnv binds the service and starts the prompt with request code 111.
        assertEquals(111, prompt.requestCode);

        Intent answer = new Intent();
        // handleActivityResult fills this same intent with the recording settings, so the asserts
        // below read them back from it.
        recorder.handleActivityResult(111, Activity.RESULT_OK, answer);
        assertEquals(854, answer.getIntExtra(EXTRA + "VIDEO_FORMAT_WIDTH", 0));
        assertEquals(480, answer.getIntExtra(EXTRA + "VIDEO_FORMAT_HEIGHT", 0));
        assertEquals(2000000, answer.getIntExtra(EXTRA + "VIDEO_BIT_RATE", 0));
        assertEquals(1, answer.getIntExtra(EXTRA + "VIDEO_TYPE", 0));
        // The output file goes into the TMP folder of recording type 1.
        assertTrue(answer.getStringExtra(EXTRA + "VIDEO_FILE_PATH").contains("/1/TMP/"));
        // the answer carries no projection token, so the service cannot capture
        assertEquals("[1,1003,]", events.toString());
        UserSettings.put(100001, 2);
    }

    @Test
    public void stopBeforeTheServiceConnectsUnbindsIt() {
        // the user stops before the bound service has connected
        recorder.prepareRecordEnv(1);
        // stopRecord runs before the looper has delivered the service connection, and after idling
        // no bound connection is left.
        recorder.stopRecord(1);
        ShadowLooper.idleMainLooper();
        assertEquals("[]", shadowOf(host.getApplication()).getBoundServiceConnections().toString());
    }

    /** The device's part: surface-input AVC and AAC encoders, and a microphone that reads in real time. */
    private static void encoders() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                try {
                    // Sleeps as long as the bytes would take to record. For example, 2048 bytes /
                    // 88200 bytes per second is about 23 ms.
                    Thread.sleep(sizeInBytes * 1000L / 88200); // 44100 Hz, 16-bit mono
                } catch (InterruptedException e) {
                    return 0;
                }
                return sizeInBytes;
            }
        });
        MediaFormat avc = MediaFormat.createVideoFormat("video/avc", 640, 360);
        // The AVC encoder lists the surface color format, so the screen encoder can feed it from a
        // surface.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        MediaFormat aac = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build()).build());
        // Both codecs copy input to output in 4096-byte buffers.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }

    /** The system's part: the prompt's answer when the user accepts, with its projection token. */
    private static Intent accepted() {
        Binder token = new Binder();
        token.attachInterface(new IMediaProjection.Default(), "android.media.projection.IMediaProjection");
        // getMediaProjection reads this binder from the intent's projection extra.
        return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
    }

    private void awaitEvent(String prefix) throws InterruptedException {
        // Polls every 10 ms for up to about 3 s and returns quietly on a timeout, so the
        // assertions that follow report any failure.
        for (int i = 0; i < 300 && events.stream().noneMatch(e -> e.startsWith(prefix)); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void captureThreadWakingBeforeStartCaptureWaitsIsNotLost() throws Exception {
        encoders();
        // This listener logs just "id,code", so the awaited prefix matches without the info part.
        RecordService.recordListener = (id, code, info) -> events.add(id + "," + code);
        MediaProjection projection = host.getSystemService(MediaProjectionManager.class).getMediaProjection(Activity.RESULT_OK, accepted());
        projection.registerCallback(new MediaProjection.Callback() { }, null);
        MediaScreenEncoder encoder = new MediaScreenEncoder(new MediaMuxerWrapper(new File(host.getFilesDir(), "s.mp4").getPath(),
                service.renderCallback), service.encoderCallback, projection, 640, 360, 320, 2000000);
        // a capture thread wakes startCapture before it waits, then parks (paused) ...
        encoder.recording = true;
        new Thread(encoder.captureRunnable).start();
        // Waiting for 1,1002 makes sure the wake-up has happened before startCapture begins to
        // wait.
        awaitEvent("1,1002");
        encoder.pause();
        // ... and startCapture's own capture thread, paused, sends no second wake-up
        Thread start = new Thread(() -> {
            try {
                encoder.startCapture();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        start.start();
        start.join(2000);
        // A thread still alive after the 2 s join would mean startCapture is still waiting. A
        // created virtualDisplay shows that it went through.
        assertFalse(start.isAlive());
        assertNotNull(encoder.virtualDisplay);
        encoder.stopRecording();
    }

    @Test
    public void recordingStartedFromThePanelStopsFromIt() throws Exception {
        encoders();
        ScreenRecordAssistant.setScreenRecordListener((id, code, info) -> events.add(id + "," + code));
        RecorderController.recorder = recorder;
        RecorderController panels = RecorderController.get();
        panels.recordDialog = null;
        panels.expandDialog = null;
        // showRecorderDialog's call behind its licence gate
        panels.show(host, true, -1, -1);
        panels.recordDialog.recordView.rootLayout.performClick();
        // Opens the expanded panel, then taps its record button to start the prompt.
        panels.expandDialog.container.findViewById(AppContext.getId(host, "btn_record")).performClick();
        // Idling runs the prompt launch that the click posted to the main looper.
        ShadowLooper.idleMainLooper();
        recorder.handleActivityResult(111, Activity.RESULT_OK, accepted());
        awaitEvent("1,1002");
        // Lets the posted 1002 status reach the panel on the main looper.
        ShadowLooper.idleMainLooper();
        assertEquals(RecordDialog.RecordState.RECORDING, panels.recordDialog.state);
        Thread.sleep(2500); // past the 2 s minimum, which the service counts in 1 s ticks
        // A tap on the compact panel while recording stops it.
        panels.recordDialog.recordView.rootLayout.performClick();
        awaitEvent("2,");
        assertEquals("[1,1005, 1,1002, 2,1000]", events.toString());
    }

    @Test
    public void textureRecordingShorterThanTheMinimumIsReportedTooShort() throws Exception {
        encoders();
        // With capture source 1, prepareRecordEnv starts recording without a prompt answer, as the
        // first event shows.
        recorder.setCaptureSource(1);
        recorder.prepareRecordEnv(1);
        ShadowLooper.idleMainLooper();
        // 1200 ms stays below the 2000 ms minimum named in the stop report.
        Thread.sleep(1200);
        recorder.stopRecord(14);
        awaitEvent("2,");
        assertTrue(events.get(0).startsWith("1,1002,"));
        assertEquals("2,-18,duration less than 2000ms", events.get(1));
    }

    @Test
    public void cancelLowDiskAndRelayActivity() {
        // A cancelled prompt reports -15 with its reason under id 1.
        recorder.handleActivityResult(111, Activity.RESULT_CANCELED, null);
        // An impossible free-space minimum makes prepareRecordEnv report -19. The minimum is then
        // put back to 0.
        recorder.setMinAvailableSpaceMB(Integer.MAX_VALUE);
        recorder.prepareRecordEnv(1);
        recorder.setMinAvailableSpaceMB(0);
        assertEquals("[1,-15,permission request cancel by user, 1,-19,]", events.toString());

        events.clear();
        Intent start = new Intent(host, RecordControllerActivity.class).putExtra(RecordControllerActivity.EXTRA_CODE, 2);
        // The relay activity started with code 2 opens the prompt with request code 111.
        RecordControllerActivity relay = Robolectric.buildActivity(RecordControllerActivity.class, start).setup().get();
        ShadowActivity.IntentForResult prompt = shadowOf(relay).getNextStartedActivityForResult();
        assertEquals(111, prompt.requestCode);
        // A cancelled answer is passed on as -15, and the relay activity then finishes.
        shadowOf(relay).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
        assertEquals("[1,-15,permission request cancel by user]", events.toString());
        assertTrue(relay.isFinishing());
    }
}
