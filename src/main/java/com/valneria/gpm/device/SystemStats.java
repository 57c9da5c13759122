/*
 * Gathers device figures from /proc and /sys files, the sticky battery broadcast, StatFs,
 * ActivityManager and display metrics. Byte counts become MB by a right shift of 20 bits, and kHz
 * become MHz. The /proc, /sys and battery readers turn failures into 0, -1 or an empty map instead
 * of throwing. The only state is the pair of CPU counters that getCpuUsage keeps between calls, so
 * its result depends on when any caller last sampled.
 */
package com.valneria.gpm.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

import com.valneria.gpm.common.ApplicationHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.LinkedHashMap;
import java.util.Map;

/** Reads CPU, memory, storage, battery and screen figures. Sizes are in MB, frequencies in MHz. */
public class SystemStats {
    /**
     * Counters from the previous getCpuUsage call; a total of 0 means no sample has been taken
     * yet.
     */
    private static long lastCpuTotal = 0;
    private static long lastCpuIdle = 0;

    public static int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /** The processor name of /proc/cpuinfo, else the ABI. */
    public static String getCpuInfo() {
        Map<String, String> info = getHardwareInfo();
        // The first of these keys found wins, so "model name" takes precedence over "Processor",
        // and both over "Hardware".
        for (String key : new String[]{"model name", "Processor", "Hardware"}) {
            if (info.containsKey(key)) {
                return info.get(key);
            }
        }
        // With no matching key, the first supported ABI is returned, or "-1" if the list is empty.
        return android.os.Build.SUPPORTED_ABIS.length > 0 ? android.os.Build.SUPPORTED_ABIS[0] : "-1";
    }

    /** The "key: value" lines of /proc/cpuinfo, first value of each key. */
    public static Map<String, String> getHardwareInfo() {
        Map<String, String> info = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                // colon > 0 skips lines without a colon and lines with nothing before it.
                if (colon > 0) {
                    String key = line.substring(0, colon).trim();
                    // /proc/cpuinfo can repeat a key once per processor; only the first value seen
                    // is kept.
                    if (!info.containsKey(key)) {
                        info.put(key, line.substring(colon + 1).trim());
                    }
                }
            }
        } catch (Exception e) {
            // no /proc/cpuinfo: empty map
        }
        return info;
    }

    /** Busy share of all CPUs in percent since the previous call (0 on the first call). */
    public static synchronized float getCpuUsage() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            // The first line is the aggregate "cpu" line: word 0 is the label, the rest are time
            // counters, and word 4 is idle time.
            String[] parts = reader.readLine().trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < parts.length; i++) {
                total += Long.parseLong(parts[i]);
            }
            long idle = Long.parseLong(parts[4]);
            float usage = 0;
            // The first call only stores the baseline and returns 0, and a total that did not grow
            // also gives 0. For example, a previous total of 1000 with idle 600, now total 1200
            // with idle 650, gives 100 * (1 - 50/200) = 75.
            if (lastCpuTotal != 0 && total > lastCpuTotal) {
                usage = 100f * (1f - (float) (idle - lastCpuIdle) / (total - lastCpuTotal));
            }
            lastCpuTotal = total;
            lastCpuIdle = idle;
            return usage;
        } catch (Exception e) {
            // Returns -1 on a read or parse failure, keeping the previous counters, since the
            // failure comes before they are reassigned.
            return -1;
        }
    }

    /** Highest frequency of CPU 0 in MHz, 0 when unknown. */
    public static long getCpuFrequency() {
        try (BufferedReader reader = new BufferedReader(
                new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
            // The file holds kHz, so 2841600 becomes 2841 MHz after the truncating division.
            return Long.parseLong(reader.readLine().trim()) / 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    private static Intent batteryIntent(Context context) {
        if (context == null) {
            return null;
        }
        // With a null receiver, registerReceiver returns the last sticky battery broadcast without
        // registering anything; the result may be null.
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /** Battery temperature in degrees Celsius, 0 when unknown. */
    public static float getBatteryTemperature() {
        // Passes null so the Application comes from ActivityThread. EXTRA_TEMPERATURE is in tenths
        // of a degree, so 312 becomes 31.2.
        Intent battery = batteryIntent(ApplicationHelper.getApplication(null));
        return battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
    }

    /** Battery charge in percent, -1 when unknown. */
    public static float getBatteryLevel(Context context) {
        Intent battery = batteryIntent(context);
        if (battery == null) {
            return -1;
        }
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        // Level as a share of the scale: level 45 of scale 50 gives 90.0. A missing or zero scale
        // gives -1 instead of dividing by zero.
        return scale <= 0 ? -1 : 100f * battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / scale;
    }

    private static long free(File dir) {
        // Shifting right by 20 divides bytes by 1048576, truncating to whole MB.
        return new StatFs(dir.getPath()).getAvailableBytes() >> 20;
    }

    private static long total(File dir) {
        return new StatFs(dir.getPath()).getTotalBytes() >> 20;
    }

    /**
     * The getStorage pair measures external storage, and the getRom pair measures the data
     * partition.
     */
    public static long getStorageFree() {
        return free(Environment.getExternalStorageDirectory());
    }

    public static long getStorageTotal() {
        return total(Environment.getExternalStorageDirectory());
    }

    public static long getRomFree(Context context) {
        return free(Environment.getDataDirectory());
    }

    public static long getRomTotal(Context context) {
        return total(Environment.getDataDirectory());
    }

    public static long getMaxMemory() {
        return Runtime.getRuntime().maxMemory() >> 20;
    }

    private static ActivityManager.MemoryInfo memoryInfo(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without an ActivityManager the MemoryInfo stays zeroed, so both memory getters report 0
        // MB.
        if (am != null) {
            am.getMemoryInfo(info);
        }
        return info;
    }

    public static long getAvailableMemory(Context context) {
        return memoryInfo(context).availMem >> 20;
    }

    public static long getTotalMemory(Context context) {
        return memoryInfo(context).totalMem >> 20;
    }

    /** Screen size in pixels, shown as "WxH". */
    public static Resolution getResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Resolution(metrics.widthPixels, metrics.heightPixels);
    }

    public static class Resolution {
        public final int width;
        public final int height;

        Resolution(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }
}
