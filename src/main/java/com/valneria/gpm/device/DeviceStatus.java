/*
 * Keeps a snapshot of battery, network type and free memory in static volatile fields that
 * refresh() overwrites and any thread may read.
 */
package com.valneria.gpm.device;

import android.content.Context;

/** The device state at the last Activity event: battery level, network type and free memory. */
public class DeviceStatus {
    private static Context appContext;
    /**
     * These initial values (-1, 0 and -1) stay visible until init() runs.
     */
    public static volatile float batteryLevel = -1;
    public static volatile int networkType = 0;
    public static volatile long availableMemory = -1;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        refresh();
    }

    public static void refresh() {
        Context context = appContext;
        // Before init() there is no context, so the fields are left unchanged.
        if (context == null) {
            return;
        }
        batteryLevel = SystemStats.getBatteryLevel(context);
        networkType = NetworkTypes.getNetworkType(context);
        availableMemory = SystemStats.getAvailableMemory(context);
    }
}
