/*
 * Static facade that forwards each query to SystemStats and adds only small conversions. CPU info
 * and resolution are turned into strings, and the maximum memory is narrowed to int. App memory is
 * taken from BatteryMonitor's PSS reading instead of from SystemStats.
 */
package com.valneria.gpm.device;

import android.app.ActivityManager;
import android.content.Context;

import com.valneria.gpm.apm.BatteryMonitor;

import java.util.Map;

public class SystemInfo {
    public static int getCpuCount() {
        return SystemStats.getCpuCount();
    }

    public static String getCpuInfo() {
        return String.valueOf(SystemStats.getCpuInfo());
    }

    public static Map<String, String> getHardwareInfo() {
        return SystemStats.getHardwareInfo();
    }

    public static float getCpuUsage() {
        return SystemStats.getCpuUsage();
    }

    public static float getBatteryTemperature() {
        return SystemStats.getBatteryTemperature();
    }

    public static long getStorageFree() {
        return SystemStats.getStorageFree();
    }

    public static long getStorageTotal() {
        return SystemStats.getStorageTotal();
    }

    public static int getMaxMemory() {
        // The cast keeps only the low 32 bits of the long, so any value above Integer.MAX_VALUE
        // wraps.
        return (int) SystemStats.getMaxMemory();
    }

    public static long getCpuFrequency() {
        return SystemStats.getCpuFrequency();
    }

    public static long getAvailableMemory(Context context) {
        return SystemStats.getAvailableMemory(context);
    }

    public static long getTotalMemory(Context context) {
        return SystemStats.getTotalMemory(context);
    }

    public static long getAppMemory(Context context) {
        // The context parameter is not read. Shifting the PSS value right by 10 divides it by 1024
        // and drops the remainder, so 3000 becomes 2.
        return BatteryMonitor.getInstance().getPss() >> 10;
    }

    public static float getBatteryLevel(Context context) {
        return SystemStats.getBatteryLevel(context);
    }

    public static String getResolution(Context context) {
        return SystemStats.getResolution(context).toString();
    }

    public static long getRomFree(Context context) {
        return SystemStats.getRomFree(context);
    }

    public static long getRomTotal(Context context) {
        return SystemStats.getRomTotal(context);
    }

    private static int cachedInt;

    private static ActivityManager activityManager = null;
}
