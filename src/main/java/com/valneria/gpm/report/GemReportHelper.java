/*
 * Sends analytics events through ReportBuilder and adds an openid from GemModule when the caller
 * left it out. reportInit packs a creation time and a debug flag into an event named gsdk_init and
 * passes it to reportEvent. reportEvent copies each entry into a ReportBuilder, then finishes and
 * sends it. Failures are logged and never thrown, and outcomes are recorded through
 * Logger.recordStatus.
 */
package com.valneria.gpm.report;

import com.valneria.gpm.gem.GemModule;
import com.valneria.gpm.util.Logger;
import com.valneria.gpm.reporter.ReportBuilder;
import com.valneria.gpm.util.MapFactory;

import java.util.Map;

public final class GemReportHelper {
    private final boolean enabled;
    private final GemModule gemModule;

    public GemReportHelper(boolean enabled, GemModule gemModule) {
        this.enabled = enabled;
        this.gemModule = gemModule;
    }

    /**
     * Values are stored as text: a createTime of 120 and a debug of false give create_time "120"
     * and debug "false".
     */
    public void reportInit(int createTime, boolean debug) {
        Map<String, String> json = MapFactory.create(2);
        json.put("create_time", String.valueOf(createTime));
        json.put("debug", String.valueOf(debug));
        reportEvent("gsdk_init", json);
    }

    public void reportEvent(String eventName, Map<String, String> eventInfos) {
        try {
            // Null input is recorded as status -2, and nothing is sent.
            if (null == eventName || null == eventInfos) {
                Logger.warn("[GemReportHelper] reportEvent: null == eventName || null == eventInfos");
                Logger.recordStatus(-2, "ReportEvent");
                return;
            }
            ReportBuilder reportBuilder = new ReportBuilder(eventName);
            Logger.info("[GemReportHelper] reportEvent: " + eventName);
            // The openid is written into the caller's map. Status 1 marks an added id and 0 a
            // caller-supplied one; a null module only logs a warning, and the event goes out
            // without an openid.
            if (!eventInfos.containsKey("openid")) {
                if (null == this.gemModule) {
                    Logger.warn("[GemReportHelper] reportEvent: null == mGemModule");
                } else {
                    Logger.recordStatus(1, "ReportEvent");
                    eventInfos.put("openid", this.gemModule.getOpenId());
                }
            } else {
                Logger.recordStatus(0, "ReportEvent");
            }
            for (Map.Entry<String, String> entry : eventInfos.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                reportBuilder.add(key, value);
                Logger.info("[GemReportHelper] " + key + ": " + value);
            }
            // finish is called before send. Any exception from building or sending is caught below
            // and only logged.
            reportBuilder.finish();
            reportBuilder.send();
        } catch (Exception e) {
            Logger.error("[GemReportHelper] exception:" + e);
        }
    }
}
