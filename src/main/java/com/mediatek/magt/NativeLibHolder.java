package com.mediatek.magt;

import com.mediatek.magt.impl.NativeLibImpl;

/** Holds the one NativeLibImpl, created once the native library is loaded. */
final class NativeLibHolder {
    static final Object lock = new Object();
    static NativeLibImpl instance;

    /** Hands the filled identity cache to the native side; 0 means success, -1 no native library. */
    static int initialize(MAGTInitCache cache) {
        try {
            return NativeLib.initMAGTNativeData(cache);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }
}
