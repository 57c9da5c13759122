/* Stand-in for AppsFlyer's DeepLinkListener (com.appsflyer.deeplink). */
package com.appsflyer.deeplink;

public interface DeepLinkListener {
    void onDeepLinking(DeepLinkResult result);
}
