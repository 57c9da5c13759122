/*
 * Collects a report's fields in insertion order, and finish adds the time and session fields. send
 * hands the map to ReportSink; called without finish, it stores the fields without those stamps.
 */
package com.valneria.gpm.reporter;

import com.valneria.gpm.portal.PortalChannel;

import java.util.LinkedHashMap;
import java.util.Map;

/** Builds one named report; finish() stamps it with the session, send() stores it in ReportSink. */
public class ReportBuilder {
    private final String eventName;
    private final Map<String, String> fields = new LinkedHashMap<>();

    public ReportBuilder(String eventName) {
        this.eventName = eventName;
    }

    public ReportBuilder add(String key, String value) {
        fields.put(key, value);
        return this;
    }

    public ReportBuilder finish() {
        PortalChannel portal = PortalChannel.getInstance();
        // A stamp overwrites any field of the same key added earlier; appid becomes "null" while
        // PortalChannel has no app id.
        fields.put("time", String.valueOf(System.currentTimeMillis()));
        fields.put("appid", String.valueOf(portal.getAppId()));
        fields.put("session_id", portal.getSessionId());
        fields.put("device_id", portal.getDeviceId());
        return this;
    }

    public void send() {
        ReportSink.getInstance().submit(eventName, fields);
    }
}
