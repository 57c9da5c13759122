/*
 * Watches for one activity's destruction by registering a callback on the application. It runs a
 * given action at most once and unregisters itself either then or on an earlier release.
 */
package com.zalsabex.sdk.helper;

import android.app.Activity;

public final class ActivityUtil {
    private ActivityUtil() {
    }

    /** Runs action once when this activity is destroyed, unless released first. */
    public static ActivityLifecycleMonitor doOnDestroy(Activity activity, Runnable action) {
        ActivityLifecycleMonitor monitor = new ActivityLifecycleMonitor(activity, action);
        // The callback is registered on the Application, so the monitor hears the destroy event of
        // every activity and must filter by identity.
        activity.getApplication().registerActivityLifecycleCallbacks(monitor);
        return monitor;
    }

    public static class ActivityLifecycleMonitor extends SimpleActivityLifecycleCallback {
        private Activity activity;
        private Runnable action;

        ActivityLifecycleMonitor(Activity activity, Runnable action) {
            this.activity = activity;
            this.action = action;
        }

        @Override
        public void onActivityDestroyed(Activity destroyed) {
            if (destroyed == activity) {
                // The action is copied before tryRelease clears the field, so it still runs, once,
                // after the monitor is unregistered.
                Runnable run = action;
                tryRelease();
                if (run != null) run.run();
            }
        }

        public void tryRelease() {
            // After a first release, activity is null, so a second call skips unregistering and
            // only clears the fields.
            if (activity != null) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
            activity = null;
            action = null;
        }
    }
}
