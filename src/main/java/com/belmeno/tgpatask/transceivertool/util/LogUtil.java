/*
 * Writes error lines to Android's log under the caller's tag.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.util.Log;

public final class LogUtil {
    private LogUtil() {}

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
