/*
 * Keeps a static reference to the resumed activity through lifecycle callbacks that take effect
 * only once registered on the Application. Before registration, or between a pause and the next
 * resume, getCurrentActivity returns null.
 */
package com.vallera.oversea.comm;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Tracks the resumed activity once the pay hub is initialised (CTIPayNewAPI.init). */
public class CTITools {
    private static Activity currentActivity;

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static final Application.ActivityLifecycleCallbacks TRACKER = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Clears the reference only when the pausing activity is the recorded one, so a late
            // pause from an earlier activity does not wipe out a newer one.
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

        @Override
        public void onActivityStarted(Activity activity) { }

        @Override
        public void onActivityStopped(Activity activity) { }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

        @Override
        public void onActivityDestroyed(Activity activity) { }
    };
}
