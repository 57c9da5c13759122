package com.rallaria.pandora.srp.util.log;

import android.util.Log;

/**
 * The recorder SDK's log: lines go to logcat, and lines below the trace level are dropped.
 */
public class LogUtil {
    private static volatile int traceLevel = Log.VERBOSE;

    /** Lines of a lower android.util.Log priority than level are dropped from then on. */
    public static void setTraceLevel(int level) {
        traceLevel = level;
    }

    private static void print(int priority, String tag, String msg, Throwable tr) {
        if (priority < traceLevel) {
            return;
        }
        Log.println(priority, tag, tr == null ? String.valueOf(msg) : msg + '\n' + Log.getStackTraceString(tr));
    }

    public static void v(String tag, String msg) {
        print(Log.VERBOSE, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        print(Log.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        print(Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        print(Log.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        print(Log.WARN, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        print(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        print(Log.ERROR, tag, msg, tr);
    }
}
