/*
 * Forwards deep links to native code, either as one string or as its launch details.
 */
package com.fenvitix.api.deeplink;

public class INTLDeepLink {

    public static native void receive(String activityName, String action, boolean isApplicationCreated, String data);

    public static native void receive(String deeplink);
}
