package app.timer;

public interface TimerListener {
    /** Called on each tick; false means nothing was done. The timer runs on until cancelled. */
    boolean onTimer(TimerEvent event);
}
