package com.valneria.gpm.util;

import android.app.Application;

import com.valneria.gpm.common.ApplicationHelper;
import com.valneria.gpm.report2.ReportEvent;

import java.io.FileOutputStream;

/**
 * Writes the valid log reports, one "source: message" line each, to the app's private file
 * gpm_log.txt (the file log that the verbose switch turns on).
 */
public class ReportManager {
    private static final ReportManager instance = new ReportManager();

    public static ReportManager getInstance() {
        return instance;
    }

    public synchronized void addReport(ReportEvent event) {
        if (!ReportEvent.isValid(event)) {
            return;
        }
        Application app = ApplicationHelper.getApplication(null);
        if (app == null) {
            return;
        }
        try (FileOutputStream out = app.openFileOutput("gpm_log.txt", Application.MODE_APPEND)) {
            out.write((event.source + ": " + event.message + "\n").getBytes("UTF-8"));
        } catch (Exception e) {
            android.util.Log.w("GPM", "log file: " + e.getMessage());
        }
    }
}
