package com.valneria.gpm.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

import com.valneria.gpm.apm.CacheConstants;
import com.valneria.gpm.device.SystemStats;

import java.util.Map;
import java.util.UUID;

/**
 * What the SDK knows of the device and the app, read once at init. Memory sizes are in MB and the
 * CPU frequency in MHz.
 */
public class AppConfig {
    private static volatile AppConfig instance;

    public String deviceModel = Build.MODEL;
    public String model = Build.MODEL;
    public String manufacturer = Build.MANUFACTURER;
    public String deviceId;
    public String androidId;
    public String versionName;
    public long versionCode;
    public String gameVersionName;
    public long gameVersionNo;
    /** Version of the cached cloud-control data, "0" when none was cached. */
    public String strategyVersion;
    public String cpuInfo;
    public String hardware;
    public int cpuCores;
    public int cpuCount;
    public long cpuFrequency;
    public long totalMemory;
    public long availableMemory;
    public String cpuArchitecture = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "NA";
    public String kernelVersion = System.getProperty("os.version");
    public String osVersion = getOsVersion();

    /** gameVersion stands for the app's version name when the package has none. */
    public AppConfig(Context context, String gameVersion) {
        versionName = gameVersion;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) {
                versionName = info.versionName;
            }
            versionCode = info.getLongVersionCode();
        } catch (Exception e) {
            Logger.warn("AppConfig: no package info");
        }
        gameVersionName = versionName;
        gameVersionNo = versionCode;
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        SharedPreferences sp = context.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
        deviceId = sp.getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            sp.edit().putString("device_id", deviceId).apply();
        }
        strategyVersion = context.getSharedPreferences(CacheConstants.cacheSpName, Context.MODE_PRIVATE)
                .getString(CacheConstants.cacheVersionKey, "0");
        cpuInfo = String.valueOf(SystemStats.getCpuInfo());
        Map<String, String> cpu = SystemStats.getHardwareInfo();
        hardware = cpu.containsKey("Hardware") ? cpu.get("Hardware") : Build.HARDWARE;
        cpuCores = SystemStats.getCpuCount();
        cpuCount = cpuCores;
        cpuFrequency = SystemStats.getCpuFrequency();
        totalMemory = SystemStats.getTotalMemory(context);
        availableMemory = SystemStats.getAvailableMemory(context);
        instance = this;
    }

    public static AppConfig getInstance(Context context) {
        if (instance == null) {
            synchronized (AppConfig.class) {
                if (instance == null) {
                    instance = new AppConfig(context, "1.0");
                }
            }
        }
        return instance;
    }

    /** Free space of the data partition in MB. */
    public long getAvailableDiskSize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBytes() >> 20;
    }

    public static boolean isX86Device() {
        return Build.SUPPORTED_ABIS.length > 0 && Build.SUPPORTED_ABIS[0].startsWith("x86");
    }

    public static boolean isWifiFreqEnable5G(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi != null && wifi.is5GHzBandSupported();
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
    }
}
