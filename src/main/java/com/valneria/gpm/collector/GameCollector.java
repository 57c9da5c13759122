/*
 * Gathers the data of one game level into a string map and reports it once. start() records a
 * baseline of elapsed time, network byte counters, free memory and battery, and primes the CPU
 * sampler. The game then fills the FPS and GPU fields through saveFps and saveGpuInfo. release()
 * adds the end state and the deltas against that baseline, merges the custom parameters, and hands
 * the map to the report helper. start must run before release, because the deltas subtract the
 * fields start sets.
 */
package com.valneria.gpm.collector;

import android.content.Context;
import android.net.TrafficStats;
import android.os.SystemClock;

import com.valneria.gpm.device.SystemStats;
import com.valneria.gpm.gem.module.control.GemControlConfig;
import com.valneria.gpm.report.GemReportHelper;
import com.valneria.gpm.reporter.ReportSink;
import com.valneria.gpm.template.CCStrategyTemplate;
import com.valneria.gpm.util.AppConfig;
import com.valneria.gpm.util.MapFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GEM's data of one level: the device state at its start and end, the FPS summary and GPU info
 * the game saves, and the game's custom parameters. release() reports it as "gsdk_report_game".
 */
public class GameCollector {
    /**
     * Static and shared by every collector, so entries added here go into the report of each later
     * level; nothing in this class removes them, and a key given twice keeps its latest value.
     */
    private static final Map<String, String> customParams = new ConcurrentHashMap<>();

    private final Context context;
    private final CCStrategyTemplate strategy;
    private final GemReportHelper reportHelper;
    private final String levelName;
    private final String appId;
    private final String appKey;
    private final Map<String, String> report = MapFactory.newMap();
    private GemControlConfig controlConfig;
    private long startMs;
    private long startRxBytes;
    private long startTxBytes;

    public GameCollector(Context context, CCStrategyTemplate strategy, AppConfig appConfig, GemReportHelper reportHelper,
                         String levelName, String appId, String appKey) {
        this.context = context;
        this.strategy = strategy;
        this.reportHelper = reportHelper;
        this.levelName = levelName;
        this.appId = appId;
        this.appKey = appKey;
    }

    public static void addCustomParams(Map<String, String> params) {
        customParams.putAll(params);
    }

    public void start(ReportSink sink) {
        controlConfig = GemControlConfig.load(context, strategy);
        startMs = SystemClock.elapsedRealtime();
        startRxBytes = TrafficStats.getTotalRxBytes();
        startTxBytes = TrafficStats.getTotalTxBytes();
        report.put("start_mem", String.valueOf(SystemStats.getAvailableMemory(context)));
        report.put("start_battery", String.valueOf(SystemStats.getBatteryLevel(context)));
        // The reading is discarded: the call sets the CPU baseline in SystemStats, so the call in
        // release() measures usage from this point unless another caller samples in between.
        SystemStats.getCpuUsage();
    }

    public GemControlConfig getControlConfig() {
        return controlConfig;
    }

    public void saveFps(float avg, int max, int min, int frames, int bigDrop, int drop, int freeze,
                        int lfps1, int lfps2, int lfps3, String list) {
        report.put("avg_fps", String.valueOf(avg));
        report.put("max_fps", String.valueOf(max));
        report.put("min_fps", String.valueOf(min));
        report.put("frames", String.valueOf(frames));
        report.put("big_drop", String.valueOf(bigDrop));
        report.put("drop", String.valueOf(drop));
        report.put("freeze", String.valueOf(freeze));
        report.put("lfps1", String.valueOf(lfps1));
        report.put("lfps2", String.valueOf(lfps2));
        report.put("lfps3", String.valueOf(lfps3));
        // String.valueOf turns a null list into the text "null" instead of failing, and calling
        // saveFps again overwrites the earlier values.
        report.put("fps_list", String.valueOf(list));
    }

    public void saveGpuInfo(String json) {
        report.put("gpu", String.valueOf(json));
    }

    public void release() {
        report.put("level", String.valueOf(levelName));
        report.put("app_id", String.valueOf(appId));
        report.put("app_key", String.valueOf(appKey));
        // Elapsed realtime keeps counting during deep sleep; for example, start at 10000 ms and
        // release at 75000 ms give 65000.
        report.put("duration_ms", String.valueOf(SystemClock.elapsedRealtime() - startMs));
        report.put("cpu", String.valueOf(SystemStats.getCpuUsage()));
        report.put("end_mem", String.valueOf(SystemStats.getAvailableMemory(context)));
        report.put("end_battery", String.valueOf(SystemStats.getBatteryLevel(context)));
        report.put("rx_bytes", String.valueOf(TrafficStats.getTotalRxBytes() - startRxBytes));
        report.put("tx_bytes", String.valueOf(TrafficStats.getTotalTxBytes() - startTxBytes));
        // Merged last, so a custom parameter with the same key as a built-in field, such as
        // "level", replaces that field.
        report.putAll(customParams);
        reportHelper.reportEvent("gsdk_report_game", report);
    }
}
