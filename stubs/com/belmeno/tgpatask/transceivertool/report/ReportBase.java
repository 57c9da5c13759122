// Stand-in for the transceiver tool's report server client (no report server here): the UDP probe's reports go to the log.
package com.belmeno.tgpatask.transceivertool.report;

import android.util.Log;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

import java.util.HashMap;

/** Reports a finished local task: written to the log under the event name (no report server here). */
public final class ReportBase {
    private ReportBase() {}

    public static void report(String event, HashMap<String, String> data) {
        Log.i(ConfigConsts.LOG_TAG, event + " " + data);
    }
}
