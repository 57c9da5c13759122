package app.timer;

/** One tick of a RepeatingTimer. */
public class TimerEvent {
    public final RepeatingTimer timer;
    public final long time;

    public TimerEvent(RepeatingTimer timer, long time) {
        this.timer = timer;
        this.time = time;
    }
}
