package app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The recorder's host activity and main-thread runner.
 */
public class TaskRunner {
    /** The host activity, set by ScreenRecordAssistant.initScreenRecord. */
    public static Activity activity;
    public static final Handler handler = new Handler(Looper.getMainLooper());

    /** Runs the task now when called on the main thread, else posts it there. */
    public static void execute(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    public static Context getContext() {
        return activity != null ? activity : AppContext.context;
    }

    /** The host app's target SDK, or 0 when there is no context yet. */
    public static int getTargetSdkVersion() {
        Context context = getContext();
        return context == null ? 0 : context.getApplicationInfo().targetSdkVersion;
    }
}
