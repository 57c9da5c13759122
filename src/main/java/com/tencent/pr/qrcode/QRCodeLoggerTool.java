/*
 * Forwards the QR code module's info and error messages, the latter optionally with a throwable,
 * to android.util.Log under the caller's tag.
 */
package com.tencent.pr.qrcode;

import android.util.Log;

/** Log output of the QR code module. */
public final class QRCodeLoggerTool {
    private QRCodeLoggerTool() {}

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
