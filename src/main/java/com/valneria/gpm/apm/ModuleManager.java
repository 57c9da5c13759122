/*
 * Registers one lifecycle callback on the Application that keeps two counters and notifies every
 * listener, in list order, when a counter crosses zero. started counts activities started minus
 * those stopped, and alive counts activities created minus those destroyed. Switching from
 * activity A to B fires nothing, because B starts (count 2) before A stops (count 1). Events fire
 * only when started goes from 0 to 1 or from 1 to 0, or on the last destroy while none are
 * started. Without an Application, the call logs an error and registers nothing.
 */
package com.valneria.gpm.apm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.valneria.gpm.common.ApplicationHelper;
import com.valneria.gpm.util.Logger;

import java.util.List;

/**
 * Tells the monitors when the app changes between foreground and background: onInit when the last
 * started Activity stops (pause), onRelease when one starts again (resume), onRefresh when the
 * last Activity is destroyed (stop for good).
 */
public class ModuleManager {

    public static void registerListeners(Context context, final List<StateListener> listeners) {
        Application app = ApplicationHelper.getApplication(context);
        if (app == null) {
            Logger.error("registerListeners: no Application");
            return;
        }
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private int started = 0;
            private int alive = 0;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                alive++;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // The post-increment compares the old count, so only the first started activity
                // fires onRelease.
                if (started++ == 0) {
                    for (StateListener listener : listeners) {
                        listener.onRelease();
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Clamped at zero because an activity started before registration can stop without
                // a matching start. That stop still fires onInit.
                started = Math.max(0, started - 1);
                if (started == 0) {
                    for (StateListener listener : listeners) {
                        listener.onInit();
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                alive = Math.max(0, alive - 1);
                if (alive == 0 && started == 0) {
                    for (StateListener listener : listeners) {
                        listener.onRefresh();
                    }
                }
            }
        });
    }
}
