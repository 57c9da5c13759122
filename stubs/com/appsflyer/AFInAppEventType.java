/* Stand-in for AppsFlyer's AFInAppEventType (com.appsflyer): event name constants. */
package com.appsflyer;

public class AFInAppEventType {
    public static final String PURCHASE = "af_purchase";
}
