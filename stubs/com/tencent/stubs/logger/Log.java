/* Stand-in for the scan library's logger (not served): writes to android.util.Log. */
package com.tencent.stubs.logger;

public final class Log {
    private Log() {}

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
