/*
 * Sends log text to native code only when the native library is loaded; otherwise messages are
 * dropped.
 */
package com.rallaria.pandora.nsr;

import com.rallaria.pandora.srp.util.NDKHelper;

public class Logger {
    public static native void nativeLog(String text, int level);

    public static void log(String text, int level) {
        if (NDKHelper.loaded) {
            nativeLog(text, level);
        }
    }
}
