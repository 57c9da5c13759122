/* Stand-in for the Adjust SDK (com.adjust.sdk.Adjust), an attribution service: records the tracked events and the push
   token, sends nothing. After onCreate it reports the install's attribution, organic (no campaign), to the config's
   listener on the main thread. */
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Adjust {
    private static final List<AdjustEvent> EVENTS = new ArrayList<>();
    private static AdjustConfig config;
    private static String adid;
    private static String pushToken;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        if (adid == null) adid = UUID.randomUUID().toString().replace("-", "");
        final OnAttributionChangedListener listener = adjustConfig.attributionListener;
        if (listener == null) return;
        final AdjustAttribution attribution = new AdjustAttribution();
        attribution.trackerToken = adjustConfig.defaultTracker;
        attribution.trackerName = "Organic";
        attribution.network = "Organic";
        attribution.adid = adid;
        new Handler(Looper.getMainLooper()).post(() -> listener.onAttributionChanged(attribution));
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        if (config != null) EVENTS.add(event);
    }

    public static synchronized List<AdjustEvent> getTrackedEvents() {
        return new ArrayList<>(EVENTS);
    }

    public static String getAdid() {
        return adid;
    }

    public static String getSdkVersion() {
        return "stand-in";
    }

    public static void appWillOpenUrl(Uri url) {
    }

    public static void setPushToken(String token, Context context) {
        pushToken = token;
    }

    public static String getPushToken() {
        return pushToken;
    }
}
