package com.ixtefen.pay.android.helper;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import bolts.CancellationTokenSource;
import bolts.Task;

public final class Utils {
    private Utils() {
    }

    /** The bundle's values by key; empty for a null bundle. */
    public static Map<String, Object> convertBundleToMap(Bundle bundle) {
        Map<String, Object> map = new HashMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                map.put(key, bundle.get(key));
            }
        }
        return map;
    }

    /** Fails with a TimeoutException after the delay, or ends cancelled when the token is cancelled first. */
    public static Task<Boolean> newTimeoutTask(int timeout, TimeUnit unit, CancellationTokenSource cts) {
        return Task.delay(unit.toMillis(timeout), cts.getToken()).continueWithTask(task ->
                task.isCancelled() ? Task.<Boolean>cancelled() : Task.<Boolean>forError(new TimeoutException()));
    }
}
