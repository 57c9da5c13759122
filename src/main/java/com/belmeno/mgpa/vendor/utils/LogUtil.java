/*
 * Writes the vendor adapters' debug and error lines to Android's log under one tag.
 */
package com.belmeno.mgpa.vendor.utils;

import android.util.Log;

/** Log output of the vendor adapters. */
public final class LogUtil {
    private static final String TAG = "MGPA";

    private LogUtil() {}

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String format, Object... args) {
        // String.format runs before the call to Log, so a format that does not match its arguments
        // throws here.
        Log.d(TAG, String.format(format, args));
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
