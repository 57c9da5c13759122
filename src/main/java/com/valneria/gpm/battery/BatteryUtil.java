/*
 * Reads battery and power-save state through static helpers that look up the BatteryManager and
 * PowerManager services once and cache them in static fields. Below API 21 nothing is read:
 * getCurrentNow returns 0 and reportBatteryInfo does nothing. reportBatteryInfo copies current
 * values into BatteryMonitor and posts a snapshot to the native layer. isPowerSaveMode checks the
 * platform flag first and then brand-specific system settings.
 */
package com.valneria.gpm.battery;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.valneria.gpm.apm.BatteryMonitor;
import com.valneria.gpm.util.Logger;
import com.valneria.gpm.jni.GPMNativeHelper;

public class BatteryUtil {

    /**
     * Cached from whichever context first reaches a lookup and shared by both battery methods
     * afterwards.
     */
    private static BatteryManager batteryManager = null;

    @TargetApi(21)
    public static int getCurrentNow(Context context) {
        if (Build.VERSION.SDK_INT >= 21) {
            if (null == batteryManager) {
                batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            }
            return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        }
        // Callers cannot tell this 0 from a real reading of zero current.
        return 0;
    }

    @TargetApi(21)
    public static void reportBatteryInfo(Context context, boolean canVisitCurrent) {
        if (context == null) {
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= 21) {
                if (null == batteryManager) {
                    batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
                }

                int currentLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                int currentAverage = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
                int currentNow = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);

                // The charge counter is read only when canVisitCurrent is true; otherwise 0 is
                // posted in its place.
                int chargeCounter = canVisitCurrent ? batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER) : 0;

                BatteryMonitor.getInstance().setCurrentNow(currentNow);
                // Stays 0 below API 26, where the status property is not read and BatteryMonitor's
                // charging state is left unchanged.
                int status = 0;

                if (Build.VERSION.SDK_INT >= 26) {
                    status = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
                    BatteryMonitor.getInstance().setCharging(status);
                }

                // The leading 2 tags this layout: status, capacity, average current, instant
                // current and charge counter, padded with two zeros to match the eight-value call.
                GPMNativeHelper.postBatteryInfo(
                        2,
                        status,
                        currentLevel,//battery level
                        currentAverage,
                        currentNow,
                        chargeCounter,
                        0,
                        0);
                Logger.debug(String.format("battery info : %d %d %d %d %d",
                        status, currentLevel, currentAverage, currentNow, chargeCounter).toString());

            }
        } catch(Exception e) {
            Logger.error("PerfDataBattery Exception ocurred");
        }
    }

    private static PowerManager powerManager = null;

    @TargetApi(21)
    public static boolean isPowerSaveMode(Context context, String brand) {
        boolean isPowerSaving = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (null == powerManager) {
                powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            }
            if (null != powerManager) {
                isPowerSaving = powerManager.isPowerSaveMode();

                // Vendor settings are consulted only when the platform reports no power saving, so
                // they can turn the result on but never off.
                if (!isPowerSaving) {
                    try {
                        if (brand.equalsIgnoreCase("Huawei") || brand.equalsIgnoreCase("Honor")) {//huawei
                            int SmartModeStatus = Settings.System.getInt(context.getContentResolver(), "SmartModeStatus");
                            // A value of exactly 4 counts as power saving; any other value leaves
                            // the result false.
                            isPowerSaving = SmartModeStatus == 4;
                        } else if (brand.equalsIgnoreCase("Xiaomi")) {
                            int powerModeOpen = Settings.System.getInt(context.getContentResolver(), "POWER_SAVE_MODE_OPEN");
                            if (powerModeOpen == 1) isPowerSaving = true;
                        }
                    } catch (Settings.SettingNotFoundException e) {
                        Logger.debug(e.getMessage());
                    }
                }
            }
        }

        Logger.debug("Battery Mode : " + isPowerSaving);
        return isPowerSaving;
    }
}
