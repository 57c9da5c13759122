package app.controller;

import android.app.Activity;
import android.content.Context;

import app.dialog.HideTask;
import app.dialog.MoveToPositionTask;
import app.fenterix.ExpandDialog;
import app.fenterix.RecordDialog;
import app.fenterix.RecordView;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.srp.util.log.LogUtil;

/**
 * Owns the floating record panels: the compact RecordDialog and the expanded ExpandDialog, and
 * switches between them for the recorder picked at init.
 */
public class RecorderController {
    private static final String TAG = "PSR RecorderController";
    private static RecorderController instance;

    /** The recorder the panels drive, set by ScreenRecordAssistant.initScreenRecord. */
    public static IRecorderProtocol recorder;

    public RecordDialog recordDialog;
    public ExpandDialog expandDialog;
    /** Whether the game UI is shown (the expanded panel's UI toggle). */
    public boolean uiVisible = true;
    /** Set by lockRecorderPosition: panels are not dragged. */
    public boolean locked;

    public static synchronized RecorderController get() {
        if (instance == null) {
            instance = new RecorderController();
        }
        return instance;
    }

    public static RecorderController getInstance() {
        return get();
    }

    /** The context and controller of a compact panel, read by RecordView on taps. */
    public static class RecordCallback implements RecordView.Callback2 {
        public final Context context;
        public final RecorderController controller;

        public RecordCallback(Context context, RecorderController controller) {
            this.context = context;
            this.controller = controller;
        }
    }

    /**
     * Shows the compact panel over the activity; ratios in 0..1 place its centre on the screen,
     * negative ones keep the saved position.
     */
    public void show(Activity activity, boolean notify, float relativeX, float relativeY) {
        ensureRecordDialog(activity);
        recordDialog.shownNotified = notify;
        recordDialog.runOnMainThread(recordDialog.showTask);
        if (relativeX >= 0 && relativeY >= 0) {
            recordDialog.runOnMainThread(new MoveToPositionTask(recordDialog, relativeX, relativeY));
        }
    }

    public boolean isReady() {
        return recordDialog != null;
    }

    /**
     * Creates the compact panel when there is none or it was destroyed. Only show's notify makes
     * the panel report its showing (1,1005): the panels' own re-shows (after a start, on going
     * back) do not, as the recorder's listener reads event 1 as a start result.
     */
    public void ensureRecordDialog(Context context) {
        if (recordDialog == null || recordDialog.destroyed) {
            recordDialog = new RecordDialog(context, new RecordCallback(context, this));
            if (locked) {
                recordDialog.lockDrag();
            }
        }
        recordDialog.recorder = recorder;
        recordDialog.shownNotified = false;
    }

    public void hideRecordDialog() {
        if (recordDialog != null) {
            recordDialog.runOnMainThread(new HideTask(recordDialog, true));
        }
    }

    /** True opens the expanded panel over the compact one, false goes back to the compact one. */
    public void switchPanel(Context context, boolean expand) {
        if (expand) {
            hideRecordDialog();
            if (expandDialog == null || expandDialog.destroyed) {
                expandDialog = new ExpandDialog(context);
                expandDialog.updateUiVisibility(uiVisible);
            }
            expandDialog.recorder = recorder;
            expandDialog.runOnMainThread(expandDialog.showTask);
        } else {
            if (expandDialog != null && !expandDialog.destroyed) {
                expandDialog.runOnMainThread(expandDialog.dismissTask);
            }
            ensureRecordDialog(context);
            recordDialog.runOnMainThread(recordDialog.showTask);
        }
    }

    /** The debug console of a device with the debug config file: its lines go to the log. */
    public void showConsole(Context context) {
        LogUtil.i(TAG, "console: recorder " + recorder + ", panel " + (recordDialog != null) + ", expanded " + (expandDialog != null));
    }
}
