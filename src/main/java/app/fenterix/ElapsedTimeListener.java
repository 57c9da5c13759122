/*
 * Once-per-second timer callback that shows the recording time in the status text while the dialog
 * is RECORDING. It builds the label inside the callback and posts the UI update through
 * TaskRunner. The state is checked again inside the posted task because recording may end before
 * that task runs. It returns false when the dialog is not recording and true otherwise.
 */
package app.fenterix;

import android.text.TextUtils;

import app.timer.TimerEvent;
import app.timer.TimerListener;
import app.util.TaskRunner;
import app.util.TimeFormatter;

public class ElapsedTimeListener implements TimerListener {
    public final RecordView view;

    public ElapsedTimeListener(RecordView view) {
        this.view = view;
    }

    @Override
    public boolean onTimer(TimerEvent event) {
        String label;
        if (view.dialog.state != RecordDialog.RecordState.RECORDING) {
            return false;
        }

        // A pending refresh shows the fixed text; otherwise the elapsed recording time is shown
        if (view.refreshPending && view.timeText != null) {
            label = view.timeText;
        } else {
            long now = System.currentTimeMillis();
            view.elapsedMillis = now - view.startTime;
            // For example, 3,725,000 ms gives 3725 s; 3725 / 3600 = 1, so TimeFormatter gets 3,
            // while anything under an hour gets 2. A negative value, when the clock is earlier
            // than startTime, shows a fixed label instead.
            int seconds = (int) (view.elapsedMillis / 1000L);
            if (seconds < 0) {
                label = "\u672a\u77e5";
            } else {
                label = TimeFormatter.format(seconds, seconds / 3600 > 0 ? 3 : 2);
            }
        }

        final String value = label;
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                if (view.dialog.state == RecordDialog.RecordState.RECORDING) {
                    String txt = value;
                    view.showStatusText(true);
                    if (!TextUtils.isEmpty(txt)) {
                        view.statusText.setText(txt);
                        view.setStatusHighlight(true);
                    }
                }
            }
        });
        return true;
    }
}
