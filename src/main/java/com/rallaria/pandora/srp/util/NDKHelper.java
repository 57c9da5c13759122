/*
 * Loads the native libraries once, when the class is initialized: WGRecorder only if the feature
 * flag is on, then always GameJoyRecorder, and sets loaded. A failure of either call is printed
 * and clears loaded. isLoaded reports that flag, and nativeSetSystemPath is implemented in native code.
 */
package com.rallaria.pandora.srp.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;

import com.rallaria.pandora.srp.cache.DefaultSettings;

@TargetApi(9)
public class NDKHelper {
    public static volatile boolean loaded;

    static {
        try {
            if (DefaultSettings.getInstance().getSupportMusicInGame()) {
                System.loadLibrary("WGRecorder");
            }

            System.loadLibrary("GameJoyRecorder");
            NDKHelper.loaded = true;
        } catch (Exception | UnsatisfiedLinkError exc) {
            NDKHelper.loaded = false;
            exc.printStackTrace();
        }
    }

    public NDKHelper(Activity activity) {
    }

    public static Boolean isLoaded() {
        Boolean loadedResult = true;

        if (!NDKHelper.loaded) {
            loadedResult = false;
        }

        return loadedResult;
    }

    public native void nativeSetSystemPath(Context context, String firstPath, String secondPath);

}
