/*
 * Stores battery and memory readings pushed in through setters and answers metric queries by
 * integer code. Setters scale raw readings into small positive ranges. getMetric maps a code to a
 * MetricType by ordinal and returns either a stored value or a fresh reading from the memory,
 * battery or native helpers. All callers share the one instance returned by getInstance.
 */
package com.valneria.gpm.apm;

import android.content.Context;
import android.os.Build;

import com.valneria.gpm.battery.BatteryUtil;
import com.valneria.gpm.util.AppConfig;
import com.valneria.gpm.jni.GPMNativeHelper;

public class BatteryMonitor {

    private int voltage = 0;

    private int currentNow = 0;

    private boolean charging = false;

    private  int batteryTemperature = 0;

    private int swap = 0;

    private int pss = 0;

    /**
     * Takes the absolute value, then divides by 10 until the result is at most 100, so 350 and
     * -350 both become 35.
     */
    public void setBatteryTemperature(int temperature)
    {
        if(temperature < 0)
            temperature *= -1;

        while(temperature > 100)
        {
            temperature /= 10;
        }
        batteryTemperature = temperature;
    }

    /**
     * Divides by 10 until the value is at most 10, e.g. 4200 -> 420 -> 42 -> 4; a negative input
     * skips the loop and is stored unchanged.
     */
    public void setVoltage(int iVoltage)
    {
        while(iVoltage > 10)
        {
            iVoltage /= 10;
        }

        voltage = iVoltage;
    }

    public void setCurrentNow(int iCurrentNow)
    {
        currentNow = iCurrentNow < 0 ? iCurrentNow * -1 : iCurrentNow;
    }

    /**
     * Below API 26 any nonzero status means charging; from API 26 on, every status except 3 and 4
     * means charging.
     */
    public void setCharging(int status)
    {
        if(Build.VERSION.SDK_INT < 26)
        {
            if(status == 0)
                charging = false;
            else
                charging = true;
        }
        else
        {
            if(status != 3 && status != 4)
                charging = true;
            else
                charging = false;
        }
    }

    private BatteryMonitor() {
    }

    /**
     * volatile lets the unlocked null check in getInstance see a fully built object.
     */
    private static volatile BatteryMonitor instance = null;

    public static BatteryMonitor getInstance() {
        if (instance == null) {
            synchronized (BatteryMonitor.class) {
                if (instance == null) {
                    instance = new BatteryMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * These stored sizes are what cached Pss and Swap queries return before scaling.
     */
    public void setMemoryInfo(MemoryUtil.PssSnapshot pssSnapshot)
    {
        swap = pssSnapshot.swapMem;
        pss = pssSnapshot.totalPss;
    }

    public int getPss() {
        return pss;
    }

    /**
     * Ordinals are the codes getMetric receives, so reordering constants changes which metric a
     * code selects.
     */
    private enum MetricType {

        Unknown,
        Pss,
        CurrentNow,
        Voltage,
        Status,
        BatteryTemperature,
        CpuTemperature,
        IOSThermalState,
        WifiFreqEnable5G,
        Swap,
        MonoReserved
    }

    private MetricType findMetricType(int type) {
        for (MetricType metricType : MetricType.values()) {
            if (metricType.ordinal() == type) {
                return metricType;
            }
        }
        return MetricType.Unknown;
    }

    /**
     * Codes without a case here, or outside 0 to 10, return -2. cached only matters for Pss,
     * CurrentNow and Swap, and fresh readings of those three are not stored back into the fields.
     */
    public int getMetric(Context context, int type, boolean cached)
    {
        int value = -2;
        MetricType typeEnum = findMetricType(type);
        switch (typeEnum) {
            case Pss: {
                if (cached) {
                    value = pss;
                } else {
                    MemoryUtil.PssSnapshot piMemInfo = MemoryUtil.fetchPss(context, false);
                    value = piMemInfo.totalPss;
                }

                // Shifting right by 10 divides by 1024, so 204800 becomes 200.
                value >>= 10;
                break;
            }
            case CurrentNow: {
                // the cached value is returned without scaling
                if (cached) {
                    return currentNow;
                }
                value = BatteryUtil.getCurrentNow(context);
                value >>= 10;
                break;
            }
            case Voltage: {
                value = voltage;
                break;
            }
            case Status: {
                if (charging) {
                    value = 1;
                } else {
                    value = 0;
                }
                break;
            }
            case BatteryTemperature: {
                // A native reading of 0 keeps the last stored temperature; any other reading is
                // scaled and stored before being returned.
                value = GPMNativeHelper.getNativeBatteryTemp();
                if(value!= 0)
                    setBatteryTemperature(value);
                return batteryTemperature;
            }
            case WifiFreqEnable5G: {
                if (AppConfig.isWifiFreqEnable5G(context)) {
                    value = 1;
                } else {
                    value = 0;
                }
                break;
            }

            case Swap:
                if (cached) {
                    value = swap;
                } else {
                    MemoryUtil.PssSnapshot piMemInfo = MemoryUtil.fetchPss(context, false);
                    value = piMemInfo.swapMem;
                }
                value >>= 10;
                break;

            default: {
                value = -2;
                break;
            }
        }

        return value;
    }
}
