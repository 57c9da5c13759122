/*
 * Keeps pending reports as one JSON array string in shared preferences. submit reads the whole
 * array through snapshot, appends a record and writes the array back. Both methods are
 * synchronized on the single instance, so concurrent submits do not overwrite each other's
 * records.
 */
package com.valneria.gpm.reporter;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.valneria.gpm.apm.CacheConstants;
import com.valneria.gpm.common.ApplicationHelper;
import com.valneria.gpm.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * The local store of reports waiting for upload: each is a JSON object with its event name and
 * fields, kept in the preferences CacheConstants.reportSpName under "reports".
 */
public class ReportSink {
    private static final ReportSink instance = new ReportSink();

    public static ReportSink getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        // When no application is returned, submit drops the report and snapshot gives an empty
        // array.
        Application app = ApplicationHelper.getApplication(null);
        return app == null ? null : app.getSharedPreferences(CacheConstants.reportSpName, Context.MODE_PRIVATE);
    }

    public synchronized void submit(String event, Map<String, String> fields) {
        SharedPreferences sp = prefs();
        if (sp == null) {
            Logger.warn("report " + event + " dropped: no context");
            return;
        }
        try {
            JSONObject record = new JSONObject(fields);
            // Put after the fields, so a field named "event" is replaced by the event name.
            record.put("event", event);
            JSONArray reports = snapshot();
            reports.put(record);
            // commit writes synchronously on the caller's thread; on any failure the catch logs it
            // and the report is not stored.
            sp.edit().putString("reports", reports.toString()).commit();
        } catch (Exception e) {
            Logger.error("report " + event + " not stored: " + e.getMessage());
        }
    }

    /** The stored reports, oldest first. */
    public synchronized JSONArray snapshot() {
        SharedPreferences sp = prefs();
        try {
            // Stored text that does not parse yields an empty array instead of an exception.
            return new JSONArray(sp == null ? "[]" : sp.getString("reports", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }
}
