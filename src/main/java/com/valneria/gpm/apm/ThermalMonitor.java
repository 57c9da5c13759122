/*
 * Reports the device thermal status to native code on Android Q and newer when
 * THERMAL_STATUS_CHANGE is enabled. A registered listener pushes each status change unless paused,
 * and reportThermalStatus posts the current status on demand. onInit pauses the listener.
 * onRelease unpauses it and immediately posts the current status, so changes missed while paused
 * are caught up. onRefresh removes the listener.
 */
package com.valneria.gpm.apm;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.valneria.gpm.cloudcontrol.APMCCStrategy;
import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.util.Logger;

public class ThermalMonitor implements StateListener  {

    private Context context;
    private boolean thermalEnabled = false;
    private boolean paused = false;
    private PowerManager powerManager;
    private PowerManager.OnThermalStatusChangedListener thermalListener;

    public ThermalMonitor(Context context, APMCCStrategy config) {
        this.context = context;
        thermalEnabled = config.isFeatureEnabled("THERMAL_STATUS_CHANGE");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && thermalEnabled) {
            powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
            // On this early return no listener is created, and powerManager stays null.
            // reportThermalStatus then posts nothing, and onRefresh removes nothing.
            if (powerManager == null) {
                Logger.warn("PowerManager get fail");
                return;
            }

            thermalListener = new PowerManager.OnThermalStatusChangedListener() {
                @Override
                public void onThermalStatusChanged(int status) {
                    if (!paused) {
                        GPMNativeHelper.postThermalStatus(status);
                    }
                }
            };
            powerManager.addThermalStatusListener(thermalListener);
        }
    }

    public void reportThermalStatus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && thermalEnabled) {
            if (powerManager != null) {
                GPMNativeHelper.postThermalStatus(powerManager.getCurrentThermalStatus());
            }
        }
    }

    @Override
    public void onInit() {
        paused = true;
    }

    @Override
    public void onRelease() {
        // Posts only on a real paused-to-running transition, not on every call.
        if (paused) {
            paused = false;
            reportThermalStatus();
        }
    }

    @Override
    public void onRefresh() {
        if (thermalListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (powerManager == null) {
                Logger.warn("PowerManager get fail");
                return;
            }

            powerManager.removeThermalStatusListener(thermalListener);
        }
    }

}
