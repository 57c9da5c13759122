/*
 * Static helpers that read memory figures for the current process. fetchPss caches the
 * ActivityManager and pid in static fields on first use, then queries Debug.MemoryInfo for this
 * pid and fills a PssSnapshot. Any exception stops the filling, so the remaining fields stay zero.
 * The partial snapshot is still passed to BatteryMonitor and returned. getTrimLevel scales down
 * the process's last trim level.
 */
package com.valneria.gpm.apm;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Parcel;

import com.valneria.gpm.util.Logger;

import java.lang.reflect.Field;

public class MemoryUtil {

    private static ActivityManager activityManager;
    /**
     * Reused on every call, and getMyMemoryState fills it in place.
     */
    private static ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
    private static int pid;

    /**
     * Integer division: a lastTrimLevel of 15 gives 3, and 0 gives 0. If the query throws, the
     * fixed value 4 is returned.
     */
    public static int getTrimLevel() {
        try {
            ActivityManager.getMyMemoryState(processInfo);
        } catch (Exception e) {
            return 4;
        }

        return processInfo.lastTrimLevel / 5;
    }

    // Sums two fixed entries of the hidden otherStats array.
    private static int sumOtherStats(int[] otherStats) {
        return otherStats[131] + otherStats[129];
    }

    /**
     * Returns 0 on releases below 21 or above 22 when the stat is absent. A non-numeric stat makes
     * parseInt throw, which reaches fetchPss's catch.
     */
    private static int getSwapKb(Debug.MemoryInfo memInfo) {
        int swappedOutMem = 0;
        if (Build.VERSION.SDK_INT >= 23) {
            String result = memInfo.getMemoryStat("summary.total-swap");
            if (result != null) {
                swappedOutMem = Integer.parseInt(result);
            }
        } else if (Build.VERSION.SDK_INT == 22 || Build.VERSION.SDK_INT == 21) {
            Parcel memInfoParcel = Parcel.obtain();
            memInfo.writeToParcel(memInfoParcel, 0);
            // Reads three values at fixed offsets of the parcelled MemoryInfo.
            memInfoParcel.setDataPosition(24);
            swappedOutMem += memInfoParcel.readInt();
            memInfoParcel.setDataPosition(52);
            swappedOutMem += memInfoParcel.readInt();
            memInfoParcel.setDataPosition(80);
            swappedOutMem += memInfoParcel.readInt();
            memInfoParcel.recycle();
        }
        return swappedOutMem;
    }

    public static PssSnapshot fetchPss(Context context, boolean isQualcommGfx) {
        PssSnapshot pssSnapshot = new PssSnapshot();

        try {
            if (activityManager == null) {
                activityManager = (ActivityManager) context.getSystemService(
                        Context.ACTIVITY_SERVICE);
            }

            // A pid of 0 marks that the pid has not been read yet.
            if (pid == 0) {
                pid = android.os.Process.myPid();
            }

            if (activityManager == null || pid == 0) {
                return pssSnapshot;
            }

            Debug.MemoryInfo[] memInfoArray = activityManager.getProcessMemoryInfo(
                    new int[]{pid});

            if (memInfoArray != null && memInfoArray.length > 0) {

                // getTotalPss reports kilobytes.
                pssSnapshot.totalPss = memInfoArray[0].getTotalPss();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String result = memInfoArray[0].getMemoryStat("summary.graphics");
                    if (result != null) {
                        pssSnapshot.graphicsMem = Integer.parseInt(result);
                    }
                }

                // The reflective read of the hidden field throws if the field is missing. The
                // catch below then leaves otherStatsSum and swapMem at zero.
                if (isQualcommGfx) {
                    Field otherStatsField = memInfoArray[0].getClass()
                            .getDeclaredField("otherStats");
                    otherStatsField.setAccessible(true);
                    int[] otherStats = (int[]) otherStatsField.get(memInfoArray[0]);
                    if (otherStats != null) {
                        pssSnapshot.otherStatsSum = sumOtherStats(otherStats);
                    }
                }

                pssSnapshot.swapMem = getSwapKb(memInfoArray[0]);

                Logger.debug("MemSz " + pssSnapshot.totalPss + "  " + pssSnapshot.graphicsMem + " "
                         + pssSnapshot.otherStatsSum + " " + pssSnapshot.swapMem);
            }
        } catch (Exception e) {
            Logger.error("PSS fetch error: " + e.getMessage());
        }

        // This runs even after an exception, so BatteryMonitor always receives the snapshot, zeros
        // included.
        BatteryMonitor.getInstance().setMemoryInfo(pssSnapshot);

        return pssSnapshot;
    }

    public static class PssSnapshot {
        public int totalPss = 0;
        public int graphicsMem = 0;
        public int otherStatsSum = 0;
        public int swapMem = 0;
    }
}
