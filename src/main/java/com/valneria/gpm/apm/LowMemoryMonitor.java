/*
 * Forwards system trim-memory and low-memory callbacks to native code, together with the PSS
 * currently held by BatteryMonitor. The callbacks are registered only on API 14 or newer when
 * LOW_MEM_STATE_REPORT is enabled. Both callbacks share lastReportSec, so they share one throttle.
 * onInit pauses reporting, onRelease resumes it, and onRefresh unregisters the callbacks.
 */
package com.valneria.gpm.apm;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.valneria.gpm.cloudcontrol.APMCCStrategy;
import com.valneria.gpm.jni.GPMNativeHelper;

public class LowMemoryMonitor implements StateListener {

    private Context context;
    private ComponentCallbacks2 callbacks;
    /**
     * -1 means nothing has been reported yet.
     */
    private long lastReportSec;
    private boolean paused;

    public LowMemoryMonitor(Context context, APMCCStrategy config) {
        this.context = context;
        lastReportSec = -1;
        paused = false;

        if (Build.VERSION.SDK_INT >= 14 && config.isFeatureEnabled("LOW_MEM_STATE_REPORT")) {
            callbacks = new ComponentCallbacks2() {
                @Override
                public void onTrimMemory(int level) {
                    if (!paused) {
                        long currentSec = System.currentTimeMillis() / 1000;
                        // Whole seconds must differ by more than one. Example: last report at 100
                        // means 101 is skipped and 102 reports.
                        if (lastReportSec == -1 || currentSec - lastReportSec > 1) {
                            // Trim events are posted with tag 1 and the trim level. Low-memory
                            // events below use tag 2 and level 0.
                            GPMNativeHelper.postLowMemoryStatus(1, level,
                                        BatteryMonitor.getInstance().getPss());
                            lastReportSec = currentSec;
                        }
                    }
                }

                @Override
                public void onConfigurationChanged(Configuration configuration) {
                }

                @Override
                public void onLowMemory() {
                    if (!paused) {
                        long currentSec = System.currentTimeMillis() / 1000;
                        if (lastReportSec == -1 || currentSec - lastReportSec > 1) {
                            GPMNativeHelper.postLowMemoryStatus(2, 0,
                                        BatteryMonitor.getInstance().getPss());
                            lastReportSec = currentSec;
                        }
                    }
                }
            };

            this.context.registerComponentCallbacks(callbacks);
        }
    }

    @Override
    public void onInit() {
        paused = true;
    }

    @Override
    public void onRelease() {
        if (paused) {
            paused = false;
        }
    }

    @Override
    public void onRefresh() {
        // The field is not cleared after unregistering.
        if (callbacks != null) {
            this.context.unregisterComponentCallbacks(callbacks);
        }
    }

}
