/*
 * Ties a bolts cancellation token to an activity. Construction registers a destroy watcher through
 * ActivityUtil.doOnDestroy whose action cancels the source, so background work can check the token
 * before it touches the activity.
 */
package com.zalsabex.sdk.helper;

import android.app.Activity;

import bolts.CancellationToken;
import bolts.CancellationTokenSource;

/**
 * A cancellation token that is cancelled when its activity is destroyed.
 */
public class ActivityCancellationTokenSource {
    private final CancellationTokenSource source = new CancellationTokenSource();
    private final ActivityUtil.ActivityLifecycleMonitor monitor;

    private ActivityCancellationTokenSource(Activity activity) {
        monitor = ActivityUtil.doOnDestroy(activity, source::cancel);
    }

    public static ActivityCancellationTokenSource of(Activity activity) {
        return new ActivityCancellationTokenSource(activity);
    }

    public CancellationToken getToken() {
        return source.getToken();
    }

    public void tryRelease() {
        // Stops watching the activity, so after this its destruction no longer cancels the token.
        // Call it once the work is done, so that the application no longer holds the monitor.
        monitor.tryRelease();
    }
}
