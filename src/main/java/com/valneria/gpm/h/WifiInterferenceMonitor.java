/*
 * scan() reads the last Wi-Fi scan results and the current connection, counts the other access
 * points by frequency distance, and sends those counts with the total. onInit pauses scanning and
 * onRelease resumes it. onRefresh stops scanning for good, since nothing here clears stopped.
 */
package com.valneria.gpm.h;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.valneria.gpm.apm.StateListener;
import com.valneria.gpm.cloudcontrol.APMCCStrategy;
import com.valneria.gpm.reporter.ReportBuilder;
import com.valneria.gpm.util.Logger;

import java.util.List;

/**
 * Counts the Wi-Fi access points that share the connected channel or overlap it (centres less
 * than 20 MHz apart) and reports them as "apm_wifi_scan". Scans only in the foreground.
 */
public class WifiInterferenceMonitor implements StateListener {
    private final Context context;
    private volatile boolean paused = false;
    private volatile boolean stopped = false;

    public WifiInterferenceMonitor(Context context, APMCCStrategy strategy) {
        // Keeps the application context instead of the context that was passed in.
        this.context = context.getApplicationContext();
    }

    public void scan() {
        if (paused || stopped) {
            return;
        }
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            // getScanResults returns the results of the most recent system scan; this class never
            // starts a scan.
            List<ScanResult> results = wifi.getScanResults();
            if (info == null || results == null) {
                return;
            }
            int current = info.getFrequency();
            int sameChannel = 0;
            int overlapping = 0;
            for (ScanResult result : results) {
                // The connected access point itself is left out of both counts, but results.size()
                // in "total" still includes it.
                if (info.getBSSID() != null && info.getBSSID().equals(result.BSSID)) {
                    continue;
                }
                // For example, when connected at 2437 MHz, an AP at 2437 counts as same channel,
                // one at 2442 (5 apart) as overlapping, and one at 2462 (25 apart) as neither.
                int distance = Math.abs(result.frequency - current);
                if (distance == 0) {
                    sameChannel++;
                } else if (distance < 20) {
                    overlapping++;
                }
            }
            new ReportBuilder("apm_wifi_scan")
                    .add("frequency", String.valueOf(current))
                    .add("same_channel", String.valueOf(sameChannel))
                    .add("overlapping", String.valueOf(overlapping))
                    .add("total", String.valueOf(results.size()))
                    .finish()
                    .send();
        } catch (Exception e) {
            // Any failure, such as a missing WifiManager or a refused permission, is logged and
            // this scan is skipped.
            Logger.warn("wifi scan failed: " + e.getMessage());
        }
    }

    @Override
    public void onInit() {
        paused = true;
    }

    @Override
    public void onRelease() {
        paused = false;
    }

    @Override
    public void onRefresh() {
        stopped = true;
    }
}
