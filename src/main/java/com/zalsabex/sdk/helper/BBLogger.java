/*
 * Writes the SDK's messages to logcat under the tag "GGSDK", at debug, info, warning and error
 * level.
 */
package com.zalsabex.sdk.helper;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log under one tag.
 */
public final class BBLogger {
    private static final String TAG = "GGSDK";

    private BBLogger() {
    }

    public static void d(String message) {
        // String.valueOf logs a null message as "null" instead of throwing.
        Log.d(TAG, String.valueOf(message));
    }

    public static void i(String format, Object... args) {
        // Formats only when arguments are given, so a message with a lone '%' and no arguments is
        // logged as it stands.
        Log.i(TAG, args.length == 0 ? format : String.format(format, args));
    }

    public static void w(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void e(Throwable throwable) {
        // Passing the throwable as well makes logcat print its stack trace after the message.
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
