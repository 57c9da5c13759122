/*
 * Immutable record of one stage of a named login flow, stamped on construction with the time since
 * the previous stage of the same flow.
 */
package com.valneria.gpm.login;

import android.os.SystemClock;

import java.util.HashMap;

final class LoginEvent {
    // Uptime of the most recent stage per flow name
    private static HashMap<String, Long> lastStageTimes = new HashMap<>();
    public final String flowName;
    public final int stage;
    public final boolean succeeded;
    public final boolean finished;
    public final long delayFromLastStage;
    public final String extraMsg;
    public final boolean nextStageNeedAuthorize;

    public LoginEvent(String flowName, int stage, boolean succeeded, boolean finished, String extraMsg, boolean nextStageNeedAuthorize) {
        this.flowName = flowName;
        long now = SystemClock.uptimeMillis();
        Long lastStageLong = lastStageTimes.get(flowName);
        // For the first event of a flow the baseline is 0, so the delay equals the whole uptime,
        // e.g. 50000 at 50 s uptime; a next stage at 50300 then gives 300.
        long lastTime = lastStageLong != null ? lastStageTimes.get(flowName) : 0L;
        this.stage = stage;
        this.succeeded = succeeded;
        this.finished = finished;
        this.delayFromLastStage = now - lastTime;
        this.extraMsg = extraMsg;
        this.nextStageNeedAuthorize = nextStageNeedAuthorize;
        lastStageTimes.put(flowName, new Long(now));
    }

    public static void preload() {
    }

    /**
     * A success that is not final is held back; any failure or a finishing event triggers a
     * report.
     */
    public boolean shouldReport() {
        return !this.succeeded || this.finished;
    }

    @Override
    public String toString() {
        return "LoginEvent{stage=" + this.stage + ", succeeded=" + this.succeeded + ", finished=" + this.finished + ", delayFromLastStage=" + this.delayFromLastStage + ", extraMsg='" + this.extraMsg + '\'' + ", nextStageNeedAuthorize=" + this.nextStageNeedAuthorize + '}';
    }
}
