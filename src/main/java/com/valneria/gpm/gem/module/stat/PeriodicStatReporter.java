/*
 * Collects named counts and reports them as one event on a repeating timer run by an Android
 * Handler. The constructor schedules the first run after the interval and registers an activity
 * callback that starts an extra run at once. Each run flushes the pending counts as comma-joined
 * "key:value" pairs, then reschedules itself with the current interval. A value set through
 * setInterval therefore takes effect at the next reschedule.
 */
package com.valneria.gpm.gem.module.stat;

import android.app.Activity;
import android.os.Handler;

import com.valneria.gpm.lifecycle.ActivityCallback;
import com.valneria.gpm.lifecycle.ActivityCallbackHub;
import com.valneria.gpm.report.GemReportHelper;
import com.valneria.gpm.util.MapFactory;

import java.util.Map;

public final class PeriodicStatReporter {
    private final Map<String, Integer> pendingCalls = MapFactory.newMap();
    private Handler handler = null;
    private GemReportHelper reporter;
    /**
     * volatile, so a value written by setInterval on another thread is seen by the runnable on the
     * handler thread.
     */
    private volatile long intervalMillis; // ms
    private final Runnable reportRunnable = new Runnable() {

        public void run() {

            try {
                flush();
                // Removing before re-posting keeps only one delayed run queued when an activity
                // event starts an extra run between timer ticks.
                handler.removeCallbacks(reportRunnable);
                handler.postDelayed(reportRunnable, intervalMillis);
            } catch (Throwable ignored) {
            }
        }
    };

    public PeriodicStatReporter(Handler handler, GemReportHelper reporter,
                                long intervalMillis) {
        try {
            // With a missing handler or reporter nothing is scheduled and no callback is
            // registered.
            if ((handler == null) || (reporter == null)) {
                return;
            }
            // Zero or negative intervals fall back to 60000 ms; setInterval applies the same rule.
            if (0L >= intervalMillis) {
                intervalMillis = 60000L;

            }
            this.handler = handler;
            this.reporter = reporter;
            this.intervalMillis = intervalMillis;

            handler.postDelayed(this.reportRunnable, this.intervalMillis);

            // report right away on the activity callback
            ActivityCallbackHub.addCallback(new ActivityCallback() {
                @Override
                public void onActivityEvent(Activity activity) {
                    super.onActivityEvent(activity);
                    try {
                        handler.post(reportRunnable);
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    public void setInterval(long intervalMillis) {
        if (0L >= intervalMillis) {
            intervalMillis = 60000L;

        }
        this.intervalMillis = intervalMillis;
    }

    private void flush() {
        synchronized (this.pendingCalls) {
            // An empty map sends nothing. serializeCalls relies on this check, since trimming the
            // comma from an empty builder would set a negative length.
            if (this.pendingCalls.isEmpty()) {
                return;
            }
        }
        if (this.reporter == null) {
            return;
        }

        Map<String, String> params = MapFactory.newMap(1);
        params.put("mode", serializeCalls());
        this.reporter.reportEvent("gsdk_model_call_stat", params);
    }

    private String serializeCalls() {
        StringBuilder str = new StringBuilder(this.pendingCalls.size() * 4);
        synchronized (this.pendingCalls) {
            for (Map.Entry<String, Integer> entry : this.pendingCalls
                    .entrySet()) {
                str.append(entry.getKey()).append(':').append(entry.getValue())
                        .append(',');
            }

            this.pendingCalls.clear();
            // Drops the trailing comma, so {a=2, b=5} gives "a:2,b:5" in the map's iteration
            // order. Clearing under the same lock means each count is reported once.
            str.setLength(str.length() - 1);

            return str.toString();
        }

    }

}
