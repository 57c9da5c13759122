/*
 * Samples app performance once per pass on a dedicated thread and forwards each reading to native
 * code through GPMNativeHelper. The constructor reads per-metric intervals and feature flags from
 * the config, and startRoutine launches run(). run() loops forever. It blocks until
 * markLevelReached has been called, and it also blocks while the StateListener callbacks hold it
 * in the background. Each metric fires when the pass counter is a multiple of its interval. FPS
 * samples collect in a static list that drainFpsSamples empties under that list's lock.
 */
package com.valneria.gpm.apm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.view.WindowManager;

import com.valneria.gpm.battery.BatteryUtil;
import com.valneria.gpm.cloudcontrol.APMCCStrategy;
import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.util.Logger;
import com.valneria.gpm.util.Pair2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class ApmRoutine implements StateListener, Runnable {

    /**
     * Intervals count loop passes of roughly one second each, and an interval of zero turns that
     * metric off.
     */
    private int pssInterval;
    private int batteryInterval;
    private int netInterval;
    private int oomInterval;
    private int freshRateInterval;
    private boolean unusedFlag = false;
    private Context context;

    private boolean localSettleEnabled = false;
    private boolean batterySaveMode = false;
    private int appUid = -1;
    /**
     * Volatile so that a value set through setQualcommGfx is seen by the routine thread at its
     * next PSS fetch.
     */
    private volatile boolean qualcommGfx = false;

    /**
     * This list is static, so every instance shares it. run and drainFpsSamples both lock on the
     * list itself.
     */
    private static List<Float> fpsSamples = new ArrayList<>();
    /**
     * The previous native frame count and wall-clock time stay zero until the first pass, so that
     * pass records no FPS sample.
     */
    private static long lastFrameTime = 0;
    private static int lastFrames = 0;

    private volatile boolean inBackground;
    private volatile boolean levelMarked;
    private Semaphore backgroundSemaphore;
    private Semaphore levelSemaphore;
    /**
     * The largest totalPss seen since run() started.
     */
    private volatile int peakPss;

    private String tag = "";

    private ThermalMonitor thermalMonitor = null;

    public ApmRoutine(Context context, APMCCStrategy config, String tag) {
        pssInterval = config.getPssIntervals();
        batteryInterval = config.getBatteryIntervals();
        netInterval = config.getNetTrafficIntervals();
        oomInterval = config.getOomMemFactorIntervals();
        freshRateInterval = config.getFreshRateIntervals();
        qualcommGfx = config.isFeatureEnabled("QUALCOMM_GFX");
        batterySaveMode = config.isFeatureEnabled("BATTERY_ENERGY");
        batterySaveMode = config.isFeatureEnabled("BATTERY_SAVE_MODE");

        this.context = context;

        // On releases older than Q, thermalMonitor stays null, and every use of it below checks
        // for null first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            thermalMonitor = new ThermalMonitor(this.context, config);
        }

        this.tag = tag;
        inBackground = false;
        levelMarked = false;
        peakPss = 0;
        backgroundSemaphore = new Semaphore(0);
        levelSemaphore = new Semaphore(0);

        localSettleEnabled = config.isFeatureEnabled("LOCAL_SETTLE");
        if (localSettleEnabled) {
            Logger.info("local settlement enabled");
        } else {
            Logger.info("local settlement disabled");
        }
        // If the package lookup fails, appUid stays -1 and run() skips the per-uid traffic report.
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            try {
                appUid = packageManager.getPackageInfo(context.getPackageName(), 0).applicationInfo.uid;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("failed to get Uid");
            }
        }
    }

    /**
     * Only a nonzero PSS, battery or network interval starts the thread. The OOM and refresh-rate
     * intervals alone do not.
     */
    public void startRoutine() {
        if (pssInterval != 0 || batteryInterval != 0 || netInterval != 0) {
            Thread thread = new Thread(this);
            thread.setName("APM-RoutineThread");
            thread.start();
        }
    }

    /**
     * Copying and clearing happen under one lock, so each sample added by run() is either returned
     * here or kept for the next call.
     */
    public static List<Float> drainFpsSamples() {
        List<Float> clonedRecords = new ArrayList<Float>();
        synchronized (fpsSamples) {
            clonedRecords.addAll(fpsSamples);
            fpsSamples.clear();
        }
        return clonedRecords;
    }

    /**
     * Called only on the first pass after the level is marked, when the pass counter is still 0.
     */
    private void reportBatteryAndNetwork() {
        if (batterySaveMode) {
            GPMNativeHelper.postBatterySaveMode(BatteryUtil.isPowerSaveMode(context, tag));
        }

        if (null != thermalMonitor) {
            thermalMonitor.reportThermalStatus();
        }

        Pair2<Integer, Boolean>nState = NetworkTypeHelper.getNetworkState(context);
        GPMNativeHelper.postNetworkState(nState.getFirst(), nState.getSecond());
    }

    @Override
    public void run() {
        int curFrames = 0;
        int nRateSec = 0;
        int nRate = 0;

        peakPss = 0;
        // This snapshot outlives each pass, so passes between PSS fetches re-post the last fetched
        // values.
        MemoryUtil.PssSnapshot pssSnapshot = new MemoryUtil.PssSnapshot();

        for (; ; ) {
            if (localSettleEnabled) {
                curFrames = GPMNativeHelper.getNativeFrames();
                long curFrameTime = System.currentTimeMillis();

                // Example: lastFrames 600, curFrames 660, times 1000 ms apart gives 60 / 1.0 = 60
                // fps. The guards skip the first pass, a frame count that did not advance, and a
                // clock that did not move forward.
                if (lastFrames != 0 && curFrames > lastFrames && lastFrameTime != 0
                    && curFrameTime > lastFrameTime) {
                    float fps = (curFrames - lastFrames) /
                                ((curFrameTime - lastFrameTime) / 1000.f);
                    synchronized (fpsSamples) {
                        fpsSamples.add(fps);
                    }
                }

                // Updated even when no sample was taken, so the next pass measures from here.
                // After a long wait below, the next sample spans the whole wait.
                lastFrames = curFrames;
                lastFrameTime = curFrameTime;
            }

            // The flag is checked in a loop because clearLevel leaves spare permits in place. A
            // stale permit lets acquire return, and the loop then waits again while the flag is
            // false.
            while (!(levelMarked)) {
                try {
                    Logger.verbose("level is not mark, wait");
                    levelSemaphore.acquire();
                    Logger.verbose("level is marked, wakeup");
                } catch (InterruptedException e) {
                    // An interrupt is swallowed and the flag is simply checked again.
                    e.printStackTrace();
                }
            }

            // Starts blocking once onInit sets inBackground, and onRelease releases the permit
            // that ends the wait.
            while (inBackground) {
                try {
                    Logger.verbose("Routine current state is background, wait");
                    backgroundSemaphore.acquire();
                    Logger.verbose("Routine current state wakwup");
                } catch (InterruptedException e) {
                    Logger.warn("acquire mFbSem " + e.getMessage());
                }
            }

            if (nRateSec == 0) {
                reportBatteryAndNetwork();
            }

            if (pssInterval != 0) {
                // Example: with pssInterval 5, a fresh fetch happens on passes 0, 5, 10 and so on.
                // The other passes post the previous snapshot.
                if (nRateSec % pssInterval == 0) {
                    pssSnapshot = MemoryUtil.fetchPss(this.context, qualcommGfx);
                    GPMNativeHelper.postPssValue(pssSnapshot.totalPss, pssSnapshot.graphicsMem,
                                                 pssSnapshot.otherStatsSum, pssSnapshot.swapMem);

                    if (pssSnapshot.totalPss > peakPss) {
                        peakPss = pssSnapshot.totalPss;
                    }

                    Logger.debug("PSS SZ: " + pssSnapshot.totalPss);
                } else {
                    GPMNativeHelper.postPssValue(pssSnapshot.totalPss, pssSnapshot.graphicsMem,
                                                 pssSnapshot.otherStatsSum, pssSnapshot.swapMem);
                }
            }

            if (batteryInterval != 0 && nRateSec % batteryInterval == 0) {
                BatteryUtil.reportBatteryInfo(this.context, batterySaveMode);
            }

            if (netInterval != 0 && nRateSec % netInterval == 0) {
                try {
                    // Per-uid counters are posted with tag 1 only on P or newer with a known uid.
                    // Device-wide totals are posted with tag 2 on every due pass.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        if (appUid != -1) {
                            GPMNativeHelper.postNetTraffic(1, TrafficStats.getUidTxBytes(appUid),
                                TrafficStats.getUidTxPackets(appUid),
                                TrafficStats.getUidRxBytes(appUid),
                                TrafficStats.getUidRxPackets(appUid));
                        }
                    }

                    long xmit = TrafficStats.getTotalTxBytes();
                    long xmitPkg = TrafficStats.getTotalTxPackets();
                    long rcv = TrafficStats.getTotalRxBytes();
                    long rcvPkg = TrafficStats.getTotalRxPackets();
                    GPMNativeHelper.postNetTraffic(2, xmit, xmitPkg, rcv, rcvPkg);
                } catch (Exception e) {
                    Logger.error("System error while get traffic stats");
                }
            }

            if (oomInterval != 0 && nRateSec % oomInterval == 0) {
                GPMNativeHelper.postOomMemFactor(MemoryUtil.getTrimLevel());
            }

            // The refresh rate is read only on due passes but posted on every pass. If a read
            // fails, the previous value (0 at first) is posted.
            if (freshRateInterval != 0) {
                if (nRateSec % freshRateInterval == 0) {
                    try {
                        WindowManager windowManager
                                = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                        nRate = (int) windowManager
                                .getDefaultDisplay().getRefreshRate();
                    } catch (Exception ex) {
                        Logger.debug(ex.getMessage());
                    }
                }
                GPMNativeHelper.postFreshRate(nRate);
            }

            nRateSec++;

            try {
                // The sleep comes on top of the pass's own work, so passes are at least a second
                // apart.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

        }
    }

    /**
     * The flag is set before the release, so the woken thread sees it true. Each call adds one
     * permit.
     */
    public void markLevelReached() {
        levelMarked = true;
        levelSemaphore.release();
    }

    /**
     * Only clears the flag. run() notices at the top of its next pass, after finishing the current
     * one.
     */
    public void clearLevel() {
        levelMarked = false;
    }

    /**
     * Marks the routine as background, so run() blocks at its next pass. The thermal monitor is
     * paused as well.
     */
    @Override
    public void onInit() {
        inBackground = true;

        if (null != thermalMonitor) {
            thermalMonitor.onInit();
        }
    }

    /**
     * Releases a permit only when leaving the background state, so repeated calls do not pile up
     * permits. On resume it re-posts the battery-save state.
     */
    @Override
    public void onRelease() {
        if (inBackground) {
            inBackground = false;
            backgroundSemaphore.release();

            if (batterySaveMode) {
                GPMNativeHelper.postBatterySaveMode(BatteryUtil.isPowerSaveMode(context, tag));
            }
        }

        if (null != thermalMonitor) {
            thermalMonitor.onRelease();
        }
    }

    /**
     * Only forwards to the thermal monitor, which removes its listener.
     */
    @Override
    public void onRefresh() {
        if (thermalMonitor != null) {
            thermalMonitor.onRefresh();
        }
    }

    public void setQualcommGfx(boolean qualcommGfx) {
        this.qualcommGfx = qualcommGfx;
    }

}
