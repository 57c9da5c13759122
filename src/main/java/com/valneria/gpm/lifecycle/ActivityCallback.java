/*
 * Turns each lifecycle hook into calls of the generic hooks, whose defaults do nothing, so a
 * subclass overrides only the hooks it needs.
 */
package com.valneria.gpm.lifecycle;

import android.app.Activity;
import android.os.Bundle;

/**
 * One Activity lifecycle listener of ActivityCallbackHub. Every event also reaches onActivity and
 * onActivityEvent; a stop also reaches onActivityStopped.
 */
public abstract class ActivityCallback {
    public void onActivity(Activity activity) {
    }

    public void onActivityEvent(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    /**
     * Calls onActivity before onActivityEvent for every event.
     */
    private void any(Activity activity) {
        onActivity(activity);
        onActivityEvent(activity);
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        any(activity);
    }

    public void onStart(Activity activity) {
        any(activity);
    }

    public void onResume(Activity activity) {
        any(activity);
    }

    public void onPause(Activity activity) {
        any(activity);
    }

    public void onStop(Activity activity) {
        // onActivityStopped runs before the two generic hooks, so it sees the stop first.
        onActivityStopped(activity);
        any(activity);
    }

    public void onSaveInstanceState(Activity activity, Bundle outState) {
        any(activity);
    }

    public void onDestroy(Activity activity) {
        any(activity);
    }
}
