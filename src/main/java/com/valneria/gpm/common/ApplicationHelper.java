/*
 * Returns the process's Application, trying the given context first and falling back to
 * reflection, else null.
 */
package com.valneria.gpm.common;

import android.app.Application;
import android.content.Context;

/** Finds the Application: from the given context, else the current one of ActivityThread. */
public class ApplicationHelper {
    public static Application getApplication(Context ctx) {
        if (ctx != null && ctx.getApplicationContext() instanceof Application) {
            return (Application) ctx.getApplicationContext();
        }
        // Reflection on the hidden ActivityThread covers a null or non-Application context; any
        // exception, including a failed cast, yields null.
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Object thread = activityThread.getMethod("currentActivityThread").invoke(null);
            return (Application) activityThread.getMethod("getApplication").invoke(thread);
        } catch (Exception e) {
            return null;
        }
    }
}
