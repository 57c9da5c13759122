/*
 * Holds one process-wide session, which init fills from the context and the given ids. Until then
 * appId is null, deviceId and sessionId are empty and appVersion is "NA". useOverseasDomain sets
 * the flag that isOverseasDomain reads.
 */
package com.valneria.gpm.portal;

import android.content.Context;

import java.util.UUID;

/** The session of one start: app and device ids, a new session id, and the upload region. */
public class PortalChannel {
    private static final PortalChannel instance = new PortalChannel();

    private String appId;
    private String appVersion = "NA";
    private String deviceId = "";
    private String sessionId = "";
    private volatile boolean overseas = false;

    public static PortalChannel getInstance() {
        return instance;
    }

    public synchronized void init(Context context, String appId, String deviceModel, String deviceId,
                                  String androidId, String extInfo) {
        this.appId = appId;
        this.deviceId = deviceId;
        // Each init call starts a new session: a fresh random UUID replaces the previous one.
        this.sessionId = UUID.randomUUID().toString();
        try {
            // Takes the versionName of the running package; any lookup failure leaves "NA".
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            appVersion = "NA";
        }
    }

    public String getAppId() {
        return appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSessionId() {
        return sessionId;
    }

    /** Reports go to the overseas upload host from now on. */
    public void useOverseasDomain() {
        // Only ever set here, never cleared; volatile, so readers on other threads see it.
        overseas = true;
    }

    public boolean isOverseasDomain() {
        return overseas;
    }
}
