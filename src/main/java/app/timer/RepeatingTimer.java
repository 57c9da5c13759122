/*
 * Runs a listener on the main looper after a first delay and then every period, rescheduling only
 * after each tick returns, until cancel sets the flag and removes the pending post.
 */
package app.timer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/** Calls a listener every period on the main thread until cancelled. */
public class RepeatingTimer implements Runnable {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public final long periodMs;
    public final TimerListener listener;
    public boolean cancelled;

    private RepeatingTimer(long periodMs, TimerListener listener) {
        this.periodMs = periodMs;
        this.listener = listener;
    }

    public static RepeatingTimer schedule(long periodMs, long delayMs, TimerListener listener) {
        RepeatingTimer timer = new RepeatingTimer(periodMs, listener);
        handler.postDelayed(timer, delayMs);
        return timer;
    }

    public static void cancel(RepeatingTimer timer) {
        synchronized (timer) {
            timer.cancelled = true;
        }
        // Drops a tick already queued; the flag stops one that is running from posting again.
        handler.removeCallbacks(timer);
    }

    @Override
    public void run() {
        synchronized (this) {
            if (cancelled) {
                return;
            }
        }
        listener.onTimer(new TimerEvent(this, SystemClock.uptimeMillis()));
        // Checked again as the listener itself may cancel the timer; a tick lasting 50 ms with
        // period 1000 makes ticks 1050 ms apart.
        synchronized (this) {
            if (!cancelled) {
                handler.postDelayed(this, periodMs);
            }
        }
    }
}
