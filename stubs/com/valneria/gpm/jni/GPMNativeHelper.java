// Stand-in for the native library libGPM (the host's, not shipped here): the Java side of its calls.
// Each call is recorded as "name(args)" in calls(); the queries answer from what Java can read.
package com.valneria.gpm.jni;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import com.valneria.gpm.apm.EngineMetaInfoHandler;
import com.valneria.gpm.common.ApplicationHelper;
import com.valneria.gpm.reporter.ReportBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class GPMNativeHelper {
    private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private static final AtomicInteger frames = new AtomicInteger();
    private static volatile boolean monitoring = false;

    /** The calls made so far, oldest first. */
    public static List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    private static void record(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            sb.append(i == 0 ? "" : ",").append(args[i]);
        }
        calls.add(sb.append(')').toString());
    }

    public static void enableDebugMode() { record("enableDebugMode"); }
    public static void enableVerboseMode() { record("enableVerboseMode"); }
    public static void setOpenId(String openId) { record("setOpenId", openId); }
    public static void setQuality(int quality, int fps) { record("setQuality", quality, fps); }
    public static void setRevisedVersion(String version) { record("setRevisedVersion", version); }
    public static void setDeviceClass(int deviceClass) { record("setDeviceClass", deviceClass); }
    public static void setTargetFramerate(int fps) { record("setTargetFramerate", fps); }
    public static void setGameActivity(String name) { record("setGameActivity", name); }
    public static void syncServerTime(long serverTime, long localSec) { record("syncServerTime", serverTime, localSec); }
    public static void nativeSetGfxInfo(String vendor, String render, String version) { record("nativeSetGfxInfo", vendor, render, version); }
    public static void levelControl(int levelId, int op, int quality, String name, String uuid) { record("levelControl", levelId, op, quality, name, uuid); }
    public static void postPssValue(int totalPss, int graphics, int other, int swap) { record("postPssValue", totalPss, graphics, other, swap); }
    public static void postNetTraffic(int scope, long txBytes, long txPackets, long rxBytes, long rxPackets) { record("postNetTraffic", scope, txBytes, txPackets, rxBytes, rxPackets); }
    public static void postOomMemFactor(int factor) { record("postOomMemFactor", factor); }
    public static void postFreshRate(int rate) { record("postFreshRate", rate); }
    public static void postBatterySaveMode(boolean on) { record("postBatterySaveMode", on); }
    public static void postThermalStatus(int status) { record("postThermalStatus", status); }
    public static void postLowMemoryStatus(int kind, int level, int pss) { record("postLowMemoryStatus", kind, level, pss); }
    public static void postNetworkState(int type, boolean vpn) { record("postNetworkState", type, vpn); }
    public static void postBatteryInfo(int layout, int a, int b, int c, int d, int e, int f, int g) { record("postBatteryInfo", layout, a, b, c, d, e, f, g); }
    public static void postCoordinates(float x, float y, float z, float rx, float ry, float rz) { record("postCoordinates", x, y, z, rx, ry, rz); }
    public static void postEvent(int id, String extra) { record("postEvent", id, extra); }
    public static void postStartUpTime(long appStart, long processStart, boolean versionChanged) { record("postStartUpTime", appStart, processStart, versionChanged); }
    public static void readLowMemInfoMmap() { record("readLowMemInfoMmap"); }

    /** The library's own report channel: the record goes to the local report store. */
    public static void packetAndSendByTDM(String event, int a, int b, int c, String d, int netType, long timeMs, int e,
                                          int rand, String appId, String version, String version2, String f) {
        record("packetAndSendByTDM", event, netType, appId, version);
        new ReportBuilder(event).add("net_type", String.valueOf(netType)).add("app_version", version)
                .add("ts", String.valueOf(timeMs)).finish().send();
    }

    /** Counts the frames the main thread draws from now on. */
    public static void startNativeMonitoring() {
        record("startNativeMonitoring");
        if (monitoring) {
            return;
        }
        monitoring = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
                    @Override
                    public void doFrame(long frameTimeNanos) {
                        frames.incrementAndGet();
                        Choreographer.getInstance().postFrameCallback(this);
                    }
                });
            }
        });
    }

    public static int getNativeFrames() {
        return frames.get();
    }

    /** Battery temperature in tenths of a degree from the sticky battery broadcast, 0 if none. */
    public static int getNativeBatteryTemp() {
        Application app = ApplicationHelper.getApplication(null);
        Intent battery = app == null ? null : app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
    }

    /** No Vulkan device answers here: every field is unknown, so callers query again later. */
    public static EngineMetaInfoHandler.GpuInfo getGpuInfoByVulkan() {
        return new EngineMetaInfoHandler.GpuInfo("NA", "NA", "NA");
    }

    public static String getPlatformInfo() {
        if (Build.VERSION.SDK_INT >= 31 && !Build.UNKNOWN.equals(Build.SOC_MODEL)) {
            return Build.SOC_MODEL;
        }
        return Build.HARDWARE;
    }
}
