/*
 * Holds a context that Env.init reads to pick the build environment, and compares an Env against
 * DEBUG or RELEASE.
 */
package app.device;

import android.content.Context;

import app.env.Env;

public class DeviceUtils2 {
    public static Context context;

    public static void setContext(Context context) {
        DeviceUtils2.context = context;
    }

    public static boolean isDebugEnv(Env env) {
        return env == Env.DEBUG;
    }

    public static boolean isReleaseEnv(Env env) {
        return env == Env.RELEASE;
    }
}
