package com.valneria.gpm.util;

import com.valneria.gpm.reporter.ReportSink;

import java.util.Map;

/** Reports the session of a start and each level of it, so that both can be linked. */
public class LevelEventHelper {
    public static void reportLevelSession(String deviceId, String sessionId, String extra) {
        Map<String, String> record = MapFactory.create(3);
        record.put("device_id", String.valueOf(deviceId));
        record.put("session_id", String.valueOf(sessionId));
        record.put("extra", String.valueOf(extra));
        ReportSink.getInstance().submit("gpm_session", record);
    }

    public static void recordLevel(String appVersion, String appId, String levelUuid) {
        Map<String, String> record = MapFactory.create(3);
        record.put("app_version", String.valueOf(appVersion));
        record.put("app_id", String.valueOf(appId));
        record.put("level_uuid", String.valueOf(levelUuid));
        ReportSink.getInstance().submit("gpm_level", record);
    }
}
