package com.fenvitix.foundation;

import android.util.Log;

/** The INTL SDK's log: every line goes to android.util.Log under the tag "INTL". */
public class INTLLog {
    private static final String TAG = "INTL";

    public static void d(String msg) { Log.d(TAG, String.valueOf(msg)); }

    public static void i(String msg) { Log.i(TAG, String.valueOf(msg)); }

    public static void w(String msg) { Log.w(TAG, String.valueOf(msg)); }

    public static void e(String msg) { Log.e(TAG, String.valueOf(msg)); }
}
