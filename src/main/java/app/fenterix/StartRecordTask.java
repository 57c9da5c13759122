/*
 * Puts the record view into fixed-label mode and starts a new one-second tick timer. It sets the
 * label as timeText, resets tickCount, marks a refresh as pending, cancels any running tick timer
 * and swaps the record icon. PeriodicTickListener then toggles refreshPending every interval
 * ticks, and ElapsedTimeListener shows the label while a refresh is pending.
 */
package app.fenterix;

import app.util.AppContext;
import app.timer.RepeatingTimer;

public class StartRecordTask implements Runnable {
    public final RecordDialog dialog;
    public final String label;
    public final int interval;

    public StartRecordTask(RecordDialog dialog, String label, int interval) {
        this.dialog = dialog;
        this.label = label;
        this.interval = interval;
    }

    @Override
    public void run() {
        RecordView view = dialog.recordView;
        view.timeText = label;
        view.tickCount = 0;
        view.refreshPending = true;
        RepeatingTimer tickTask = view.tickTask;
        if (tickTask != null) {
            boolean cancelled;
            // The cancelled flag is read under the timer's own lock, so an already-cancelled timer
            // is not cancelled again. The new timer replaces the field either way.
            synchronized (tickTask) {
                cancelled = tickTask.cancelled;
            }
            if (!cancelled) {
                RepeatingTimer.cancel(view.tickTask);
            }
        }
        view.recordIcon.setImageResource(AppContext.getDrawableId(view.context, "psr_ic_recording_no_enough"));
        view.tickTask = RepeatingTimer.schedule(1000L, 0L, new PeriodicTickListener(view, interval));
    }
}
