/*
 * Robolectric tests for the floating record panels, driven through RecorderController. They cover
 * the compact RecordDialog, the ExpandDialog it opens, and the states the compact panel moves
 * through as record statuses are posted. They also cover touch dragging with clamping and locking,
 * saving the panel position, and the panel's font scale. setUp gives each test a new activity and
 * a ScreenRecorder whose listener logs "id,code" into events. It also clears any panels and drag
 * lock left on the controller.
 */
package app.fenterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.config.PrefsStore;
import app.controller.RecorderController;
import app.recorder.ScreenRecorder;
import app.screen.record.service.RecordService;
import app.util.AppContext;
import app.util.TaskRunner;
import com.ixtefen.game.nfsm.R;
import com.rallaria.pandora.srp.ScreenRecordAssistant;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.util.RecordControllerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The floating record panels: show, expand, record status, drag and position. */
@RunWith(RobolectricTestRunner.class)
public class RecordPanelTest {
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private RecorderController controller;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        TaskRunner.activity = activity;
        AppContext.context = activity.getApplicationContext();
        ScreenRecorder recorder = new ScreenRecorder(activity);
        recorder.setRecordListener((id, code, info) -> events.add(id + "," + code));
        RecorderController.recorder = recorder;
        controller = RecorderController.get();
        controller.recordDialog = null;
        controller.expandDialog = null;
        // Clears panel references and the lock from any earlier use, so show() creates new panels.
        controller.locked = false;
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Builds a single-pointer event at (x, y) with both the down time and the event time set
        // to now, and no meta state.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void compactPanelExpandsRecordsAndShowsElapsedTime() {
        // Showing the panel reports event 1,1005 as soon as it is attached.
        controller.show(activity, true, -1, -1);
        RecordDialog compact = controller.recordDialog;
        assertTrue(compact.attached);
        assertEquals("[1,1005]", events.toString());

        // Tapping the compact panel opens the expanded one and hides the compact container.
        compact.recordView.rootLayout.performClick();
        ExpandDialog expanded = controller.expandDialog;
        assertNotNull(expanded);
        assertTrue(expanded.attached);
        assertEquals(View.GONE, compact.container.getVisibility());

        expanded.container.findViewById(AppContext.getId(activity, "btn_videomanager")).performClick();
        expanded.container.findViewById(AppContext.getId(activity, "btn_ui_control")).performClick();
        // The video manager button reports 4,0 and the UI control button reports 7,0. The UI
        // control button also clears uiVisible.
        assertEquals("[1,1005, 4,0, 7,0]", events.toString());
        assertFalse(controller.uiVisible);
        UserSettings.put(100023, true);
        // With key 100023 set, the record click goes through RecordControllerActivity with code 2.
        // The key is reset right after, so it does not carry into other tests.
        expanded.container.findViewById(AppContext.getId(activity, "btn_record")).performClick();
        UserSettings.put(100023, false);
        Intent relay = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordControllerActivity.class.getName(), relay.getComponent().getClassName());
        assertEquals(2, relay.getIntExtra(RecordControllerActivity.EXTRA_CODE, 0));
        // Status 1002 closes the expanded panel and switches the compact panel to RECORDING.
        RecordService.postRecordStatus(null, 1002, new Object[0]);
        assertTrue(expanded.destroyed || !expanded.shown);
        assertEquals(RecordDialog.RecordState.RECORDING, compact.state);
        // Moving the start time 65 s into the past lets one 1100 ms idle of the timer render about
        // 01:05.
        compact.recordView.startTime = System.currentTimeMillis() - 65000;
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // 65 s and the real time the host takes to get there
        assertTrue(compact.recordView.statusText.getText().toString().matches("01:0[5-9]"));

        ScreenRecordAssistant.updateRedDot(true);
        ShadowLooper.idleMainLooper();
        // updateRedDot stores its flag under is_open_red_dot once the main looper has run.
        assertTrue(PrefsStore.instance.prefs.getBoolean("is_open_red_dot", false));

        // a tap while recording stops it and shows the encoding tip
        compact.recordView.rootLayout.performClick();
        assertEquals(RecordDialog.RecordState.ENCODING, compact.state);
        assertEquals(activity.getString(R.string.psr_encoding_tips), compact.recordView.statusText.getText().toString());

        // the finished file brings the preview back, a failed one the start state
        RecordService.postRecordStatus(null, 1000, new Object[]{"/f.mp4"});
        assertEquals(RecordDialog.RecordState.PREVIEW, compact.state);
        RecordService.postRecordStatus(null, 1001, new Object[0]);
        assertEquals(RecordDialog.RecordState.INIT, compact.state);
    }

    @Test
    public void dragIsClampedLockableAndItsPositionKept() {
        controller.show(activity, false, -1, -1);
        RecordDialog panel = controller.recordDialog;
        WindowManager.LayoutParams params = panel.getLayoutParams();
        // The furthest the panel's top-left corner can go while the panel stays fully on screen.
        int maxX = panel.screenWidth - panel.container.getMeasuredWidth();
        int maxY = panel.screenHeight - panel.container.getMeasuredHeight();

        int x0 = params.x;
        int y0 = params.y;
        panel.handleTouch(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // A 4-pixel move stays below the drag threshold. It returns false and leaves x unchanged.
        assertFalse(panel.handleTouch(touch(MotionEvent.ACTION_MOVE, 104, 104)));
        assertEquals(x0, params.x);
        // A 50000-pixel move is clamped to the right and bottom edges.
        panel.handleTouch(touch(MotionEvent.ACTION_MOVE, 100 + 50000, 100 + 50000));
        assertEquals(maxX, params.x);
        assertEquals(maxY, params.y);
        // x clamps to 0. y is y0 + (50 - 100) = y0 - 50, measured from the position at the down
        // event, not from the clamped maxY.
        panel.handleTouch(touch(MotionEvent.ACTION_MOVE, -50000, 50));
        assertEquals(0, params.x);
        assertEquals(y0 - 50, params.y);
        MotionEvent release = touch(MotionEvent.ACTION_UP, 0, 50);
        assertFalse("a drag passes the release on as a cancel", panel.handleTouch(release));
        assertEquals(MotionEvent.ACTION_CANCEL, release.getAction());

        // After locking, a down and a 300-pixel move leave the panel where it was.
        panel.lockDrag();
        panel.handleTouch(touch(MotionEvent.ACTION_DOWN, 0, 0));
        panel.handleTouch(touch(MotionEvent.ACTION_MOVE, 300, 300));
        assertEquals(0, params.x);
        assertEquals(y0 - 50, params.y);

        // Running stopTask saves the y position. The relative center is (y + height / 2) /
        // screenHeight.
        panel.runOnMainThread(panel.stopTask);
        assertEquals(y0 - 50, panel.prefs.getInt("record_icon_position_y", -1));
        assertEquals((y0 - 50 + panel.container.getMeasuredHeight() / 2f) / panel.screenHeight, panel.getRelativeCenter().y, 0.001f);
    }

    @Test
    @Config(fontScale = 1.3f)
    public void panelLeavesTheAppFontScaleAlone() {
        controller.show(activity, false, -1, -1);
        // Getting the panel's resources must not change the activity's 1.3 font scale.
        controller.recordDialog.container.getResources();
        assertEquals(1.3f, activity.getResources().getConfiguration().fontScale, 0f);
    }
}
