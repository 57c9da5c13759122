/* Stand-in for Adjust's AdjustConfig (com.adjust.sdk): the settings Adjust starts with. */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    final String appToken;
    final String environment;
    String defaultTracker;
    OnAttributionChangedListener attributionListener;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setNeedsCost(boolean needsCost) {
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        attributionListener = listener;
    }

    public void setUrlStrategy(String urlStrategy) {
    }

    public void setDefaultTracker(String tracker) {
        defaultTracker = tracker;
    }

    public void setLogLevel(LogLevel level) {
    }

    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
    }

    /**
     * The listener is dropped here and never asked; Adjust's own config keeps it for deferred deep
     * links.
     */
    public void setOnDeeplinkResponseListener(OnDeeplinkResponseListener listener) {
    }
}
