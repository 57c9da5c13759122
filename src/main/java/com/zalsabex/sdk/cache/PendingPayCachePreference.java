/*
 * A singleton around one SharedPreferences file that maps each purchase token to the time it was
 * last committed.
 */
package com.zalsabex.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers when each pending purchase was last committed, so that it is committed again at most
 * once per interval.
 */
public class PendingPayCachePreference {
    private static final String PREF_NAME = "com.ixtefen.android.msdk.PendingPayCachePreference";
    /**
     * 10 × 60 × 1000 = 600,000 ms.
     */
    private static final long RECOMMIT_INTERVAL_MS = 10 * 60 * 1000L;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile PendingPayCachePreference INSTANCE;
    private final SharedPreferences sharedPreferences;

    private PendingPayCachePreference(Context context) {
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static PendingPayCachePreference getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (PendingPayCachePreference.class) {
                if (INSTANCE == null) {
                    // The application context is kept, so the singleton does not hold the caller's
                    // activity.
                    INSTANCE = new PendingPayCachePreference(context.getApplicationContext());
                }
            }
        }
        return INSTANCE;
    }

    public void updatePendingCommitTime(Context context, String purchaseToken) {
        // apply() writes to disk asynchronously; the purchase token is the key.
        sharedPreferences.edit().putLong(purchaseToken, System.currentTimeMillis()).apply();
    }

    public boolean needCommitPending(Context context, String purchaseToken) {
        // An unknown token reads as 0, so it needs a commit. With a commit at t, a check at
        // t+600,000 returns false and one at t+600,001 returns true.
        long last = sharedPreferences.getLong(purchaseToken, 0L);
        return System.currentTimeMillis() - last > RECOMMIT_INTERVAL_MS;
    }
}
