/*
 * Holds a process-wide snapshot of device properties in static fields. The build identifiers are
 * fixed when the class loads. Resolution, CPU, memory and version strings start as placeholders
 * ("0x0" or "-1") until collectDeviceInfo fills them, either from a caller-supplied AppConfig or
 * from SystemInfo queries. isEmulator tests the build identifiers against a set of emulator
 * patterns and caches the answer in a private flag, so later calls skip the checks.
 */
package com.valneria.gpm.device;

import android.content.Context;
import android.os.Build;

import com.valneria.gpm.util.AppConfig;
import com.valneria.gpm.util.Logger;

/**
 * DeviceInfo, used to record the info of a device
 */
public final class DeviceInfo {

    /**
     * Manufacturer of current device
     */
    public static final String manufacturer = Build.MANUFACTURER;

    /**
     * Fingerprint of current device
     */
    public static final String fingerprint = Build.FINGERPRINT;

    /**
     * Brand of current device
     */
    public static final String brand = Build.BRAND;

    /**
     * Device model name
     */
    public static final String model = Build.MODEL;

    /**
     * Device name
     */
    public static final String device = Build.DEVICE;

    /**
     * Device product name
     */
    public static final String product = Build.PRODUCT;

    /**
     * Whether the App is running on an emulator.
     *
     * @return if true, the App is running on an emulator, if false otherwise.
     */
    public static boolean isEmulator() {
        // res works as a three-state cache: -1 means not yet computed, 1 means emulator and 0
        // means real device. Any value other than -1 returns the stored answer at once.
        if (res != -1) {
            return (res == 1);
        }
        try {
            // A single matching pattern is enough, so a MODEL containing "Emulator" returns true
            // whatever the other identifiers say.
            boolean result = (Build.FINGERPRINT.startsWith("generic")
                    || Build.FINGERPRINT.toLowerCase().contains("vbox")
                    || Build.FINGERPRINT.toLowerCase().contains("test-keys")
                    || Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for x86")
                    || Build.MANUFACTURER.contains("Genymotion")
                    || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                    || "google_sdk".equals(Build.PRODUCT)
                    || "x86_64".equals(Build.DEVICE)
                    || "sdk_gphone_x86".equals(Build.PRODUCT));

            // The answer is cached before logging, so after one successful run neither the checks
            // nor the log line repeat.
            res = result ? 1 : 0;
            Logger.debug("res:" + result + ", FINGERPRINT:" + Build.FINGERPRINT + ", MODEL:" + Build.MODEL + ", MANUFACTURER:" + Build.MANUFACTURER
                    + ", BRAND:" + Build.BRAND + ", DEVICE:" + Build.DEVICE + ", PRODUCT:" + Build.PRODUCT);

            return result;
        } catch (Exception e) {
            // The cache is left at -1 here, so the next call tries all the checks again.
            return false;
        }
    }

    /**
     * Device resolution
     */
    public static String resolution = "0x0";

    /**
     * Device cpu
     */
    public static String cpuInfo = "-1";

    /**
     * Device hardware info
     */
    public static String hardware = "-1";

    /**
     * Device cpucores
     */
    public static String cpuCores = "-1";

    /**
     * Device cpufrequency
     */
    public static String cpuFrequency = "-1";

    /**
     * Device total memory
     */
    public static String totalMemory = "-1";

    /**
     * Device avalable memory
     */
    public static String availableMemory = "-1";

    /**
     * Device cpu architecture
     */
    public static String cpuArchitecture = "-1";

    /**
     * Device kernel version
     */
    public static String kernelVersion = "-1";

    /**
     * Device os version
     */
    public static String osVersion = "-1";


    /**
     * Collect device info
     */
    public static void collectDeviceInfo(Context context, AppConfig config) {
        // With no context nothing is collected, and every field keeps its current value.
        if (context == null) {
            return;
        }

        Context applicationContext = context.getApplicationContext();
        // Resolution is always read from the device, whether or not a config is given.
        resolution = SystemInfo.getResolution(applicationContext);

        // A non-null config supplies every value except resolution. Fields that are not strings
        // are converted with String.valueOf, and the others are copied as they are.
        if (config != null) {
            cpuInfo = String.valueOf(config.cpuInfo);
            hardware = config.hardware;
            cpuCores = String.valueOf(config.cpuCores);
            totalMemory = String.valueOf(config.totalMemory);
            availableMemory = String.valueOf(config.availableMemory);
            cpuArchitecture = config.cpuArchitecture;
            kernelVersion = config.kernelVersion;
            osVersion = config.osVersion;
        } else {
            // Without a config, cpuArchitecture, kernelVersion and osVersion keep their earlier
            // values, which is "-1" on first use. hardware gets whatever the map returns for the
            // "Hardware" key.
            cpuInfo = SystemInfo.getCpuInfo();
            hardware = SystemInfo.getHardwareInfo().get("Hardware");
            cpuCores = String.valueOf(SystemInfo.getCpuCount());

            totalMemory = String.valueOf(SystemInfo.getTotalMemory(applicationContext));
            availableMemory = String.valueOf(SystemInfo.getAvailableMemory(applicationContext));
        }
    }

    /**
     * Static fields are initialized when the class loads, before isEmulator can run, so declaring
     * res at the end of the class is harmless.
     */
    private static int res = -1;
}
