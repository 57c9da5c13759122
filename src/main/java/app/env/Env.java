package app.env;

/** The build environment of the payment log: release unless the app is debuggable. */
public enum Env {
    DEBUG, RELEASE;

    public static Env current = RELEASE;

    public static void init() {
        android.content.Context context = app.device.DeviceUtils2.context;
        current = context != null && (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? DEBUG : RELEASE;
    }
}
