/*
 * Gives the native SDK library a Java object to call for setting the SDK version, decoding license
 * data into an init cache, and reading the process and thread ids. Debug mode and feature-code
 * updates run in native code declared here.
 */
package com.mediatek.magt.impl;

import android.os.Process;

import com.mediatek.magt.MAGTInitCache;
import com.mediatek.magt.MAGTVersion;
import com.mediatek.magt.NativeLib;

/** The Java side of the native SDK library: version, license decode, debug mode and ids. */
public final class NativeLibImpl {
    public final void initSDKVersion(int versionCode) {
        MAGTVersion.initSDKVersion(versionCode);
    }

    public final byte[] loadMAGTNativeLicData(MAGTInitCache cache, byte[] decryptKey) {
        return NativeLib.loadMAGTNativeLicData(cache, decryptKey);
    }

    public native int nativeGetDebugMode();

    public native void updateFeatureCode(int featureCode, int featureInst);

    public final int getThreadId() {
        return Process.myTid();
    }

    public final int getProcessId() {
        return Process.myPid();
    }
}
