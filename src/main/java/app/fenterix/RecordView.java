/*
 * Holds the compact panel's widgets, timers and animation state, shared by RecordDialog,
 * StateUpdateTask, StartRecordTask and the timer listeners. RecordDialog binds the widgets in
 * onCreate2 and then sets ready. onClick acts on root-layout taps according to the dialog state.
 * INIT opens the expanded panel, RECORDING stops recording and moves to ENCODING, PREVIEW switches
 * panels, and ENCODING is ignored.
 */
package app.fenterix;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallaria.pandora.srp.ui.component.ProgressWheel;
import com.rallaria.pandora.srp.ui.component.RoundProgressView;
import com.rallaria.pandora.srp.util.RecordControllerActivity;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import app.controller.RecorderController;
import app.util.AppContext;
import app.timer.RepeatingTimer;
import app.util.TaskRunner;

public class RecordView implements View.OnClickListener {

    public interface Callback2 {
    }

    public Context context;
    public RecordDialog dialog;
    public Callback2 callback;
    public RelativeLayout rootLayout;
    public ProgressWheel progressWheel;
    public ImageView recordIcon;
    public ImageView redDot;
    public RoundProgressView encodingProgress;
    public TextView statusText;
    public RepeatingTimer tickTask;
    public RepeatingTimer timeoutTask;
    public ObjectAnimator pulseAnimator;

    /**
     * Volatile, so a value written by PeriodicTickListener is seen by ElapsedTimeListener even
     * when they run on different threads.
     */
    public volatile boolean refreshPending = false;
    public int tickCount = 0;
    public long elapsedMillis = 0;

    public boolean ready = false;
    public boolean recording = false;

    public String timeText;
    public long startTime;

    public long lastStamp = -1L;

    public RecordView(RecordDialog dialog, Context context, Callback2 callback) {
        this.context = context;
        this.dialog = dialog;
        this.callback = callback;
        DefaultSettings.getInstance().getFreeRecordMinDuration(2000);
    }

    public static boolean setRefreshPending(RecordView view, boolean pending) {
        view.refreshPending = pending;
        return pending;
    }

    /**
     * The repeat count is zeroed before cancel and end so the endless animation actually stops.
     * Alpha is reset to 1 so the icon isn't left partly faded.
     */
    public final void stopPulse() {
        if (pulseAnimator != null) {
            pulseAnimator.setRepeatCount(0);
            pulseAnimator.cancel();
            pulseAnimator.end();
            recordIcon.setAlpha(1.0f);
        }
    }

    public final void setStatusHighlight(boolean on) {
        // Resource id 0 removes the left drawable, which clears the highlight.
        int resId = on ? AppContext.getDrawableId(context, "psr_reddot_bg") : 0;
        statusText.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    public final void cancelTimeout() {
        // timeoutTask stays null until the first RECORDING run of StateUpdateTask.
        if (timeoutTask != null) {
            RepeatingTimer.cancel(timeoutTask);
        }
    }

    public void showStatusText(boolean visible) {
        if (statusText != null) {
            int visibility = visible ? View.VISIBLE : View.GONE;
            statusText.setVisibility(visibility);
        }
    }

    @Override
    public void onClick(final View view) {
        // Disables the view for 500 ms to absorb double taps; this also applies to the synthetic
        // click from ViewClickTask.
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 500L);

        final int id = AppContext.getId(context, "record_layout");
        int clickedId = view.getId();
        if (clickedId != id) {
            return;
        }

        switch (dialog.state) {
            case INIT: {
                // Hides the compact dialog and reuses the expanded panel if it is not destroyed.
                // Otherwise it creates a new panel, carrying over the controller's UI visibility
                // and recorder.
                RecorderController.getInstance().hideRecordDialog();
                RecorderController controller = RecorderController.getInstance();
                Context ctx = this.context;
                ExpandDialog expandDialog = controller.expandDialog;
                if (expandDialog != null && !expandDialog.destroyed) {
                    expandDialog.runOnMainThread(expandDialog.showTask);
                    return;
                }
                (controller.expandDialog = new ExpandDialog(ctx)).updateUiVisibility(controller.uiVisible);
                controller.expandDialog.recorder = RecorderController.recorder;
                ExpandDialog created = controller.expandDialog;
                created.runOnMainThread(created.showTask);
                break;
            }
            case RECORDING: {
                // The timer and pulse stop first so the time display freezes as recording stops.
                RepeatingTimer.cancel(timeoutTask);
                stopPulse();
                if (callback != null) {
                    RecorderController.RecordCallback cb = (RecorderController.RecordCallback) callback;
                    // Feature switch 100023 chooses between stopping through
                    // RecordControllerActivity with code 103 and calling stopRecord(14) directly.
                    // The move to ENCODING follows while lastState is still RECORDING, so
                    // StateUpdateTask shows the encoding tip.
                    if (UserSettings.getBoolean(UserSettings.KEY_ACTIVITY_LAYER_SUPPORT, false)) {
                        RecordControllerActivity.start(103, cb.context);
                    } else {
                        RecorderController.recorder.stopRecord(14);
                    }
                    RecordDialog recDialog = RecorderController.getInstance().recordDialog;
                    if (recDialog != null) {
                        recDialog.state = RecordDialog.RecordState.ENCODING;
                        TaskRunner.execute(new StateUpdateTask(recDialog));
                    }
                }
                break;
            }
            case PREVIEW: {
                if (callback != null) {
                    RecorderController.RecordCallback cb = (RecorderController.RecordCallback) callback;
                    // Panel switching is delegated to the controller held by the callback.
                    cb.controller.switchPanel(cb.context, false);
                }
                break;
            }
            case ENCODING:
                // 编码状态下不处理
                break;
            default:
                break;
        }
    }
}
