package app.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;

import app.screen.record.service.RecordService;
import app.util.AppContext;
import app.util.TaskRunner;
import com.rallaria.pandora.srp.ScreenRecordAssistant;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.record.ScreenRecordService;
import com.rallaria.pandora.srp.util.RecordControllerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** System screen recording: the capture prompt, its answer, the service start and the activity relay. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderTest {
    private static final String EXTRA = "com.rallaria.pandora.nsr.RecordService.EXTRA_";
    private final List<String> events = new ArrayList<>();
    private Activity host;
    private ScreenRecorder recorder;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        TaskRunner.activity = host;
        AppContext.context = host.getApplicationContext();
        RecordService.recording = false;
        // the system's part: the projection prompt activity and the bound record service
        MediaProjectionManager manager = host.getSystemService(MediaProjectionManager.class);
        Intent prompt = manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay());
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(prompt.getComponent());
        ScreenRecordService service = Robolectric.buildService(ScreenRecordService.class).create().get();
        shadowOf(host.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(host, ScreenRecordService.class), new ComponentName(host, ScreenRecordService.class), service.onBind(null));
        recorder = new ScreenRecorder(host);
        recorder.setRecordListener((id, code, info) -> events.add(id + "," + code + "," + info));
        ScreenRecordAssistant.mScreenRecordMgr = recorder;
    }

    @Test
    public void promptThenServiceStartsWithTheSettings() {
        UserSettings.put(100001, 1);
        recorder.prepareRecordEnv(1);
        ShadowLooper.idleMainLooper();
        assertTrue(recorder.captureService instanceof ScreenRecordService);
        ShadowActivity.IntentForResult prompt = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(111, prompt.requestCode);

        Intent answer = new Intent();
        recorder.handleActivityResult(111, Activity.RESULT_OK, answer);
        assertEquals(854, answer.getIntExtra(EXTRA + "VIDEO_FORMAT_WIDTH", 0));
        assertEquals(480, answer.getIntExtra(EXTRA + "VIDEO_FORMAT_HEIGHT", 0));
        assertEquals(2000000, answer.getIntExtra(EXTRA + "VIDEO_BIT_RATE", 0));
        assertEquals(1, answer.getIntExtra(EXTRA + "VIDEO_TYPE", 0));
        assertTrue(answer.getStringExtra(EXTRA + "VIDEO_FILE_PATH").contains("/1/TMP/"));
        // the answer carries no projection token, so the service cannot capture
        assertEquals("[1,1003,]", events.toString());
        UserSettings.put(100001, 2);
    }

    @Test
    public void cancelLowDiskAndRelayActivity() {
        recorder.handleActivityResult(111, Activity.RESULT_CANCELED, null);
        recorder.setMinAvailableSpaceMB(Integer.MAX_VALUE);
        recorder.prepareRecordEnv(1);
        recorder.setMinAvailableSpaceMB(0);
        assertEquals("[1,-15,permission request cancel by user, 1,-19,]", events.toString());

        events.clear();
        Intent start = new Intent(host, RecordControllerActivity.class).putExtra(RecordControllerActivity.EXTRA_CODE, 2);
        RecordControllerActivity relay = Robolectric.buildActivity(RecordControllerActivity.class, start).setup().get();
        ShadowActivity.IntentForResult prompt = shadowOf(relay).getNextStartedActivityForResult();
        assertEquals(111, prompt.requestCode);
        shadowOf(relay).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
        assertEquals("[1,-15,permission request cancel by user]", events.toString());
        assertTrue(relay.isFinishing());
    }
}
