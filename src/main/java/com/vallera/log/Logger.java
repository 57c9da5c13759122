package com.vallera.log;

import android.util.Log;

/** The Centauri layer's log: writes to android.util.Log under the caller's tag. */
public class Logger {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
