/*
 * Sets refreshPending on every interval-th tick, counting from zero, and clears it on the others.
 * For example, with interval 5, ticks 0, 5 and 10 set it. An interval of 0 makes the modulo throw.
 */
package app.fenterix;

import app.timer.TimerEvent;
import app.timer.TimerListener;

public class PeriodicTickListener implements TimerListener {
    public final RecordView view;
    public final int interval;

    public PeriodicTickListener(RecordView view, int interval) {
        this.view = view;
        this.interval = interval;
    }

    @Override
    public boolean onTimer(TimerEvent event) {
        RecordView.setRefreshPending(view, view.tickCount % interval == 0);
        view.tickCount++;
        return true;
    }
}
