/* Stand-in for the AppsFlyer SDK (com.appsflyer.AppsFlyerLib), an attribution service: records the settings and the
   logged events, keeps a UID made once per install, sends nothing and delivers no deep link. */
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import com.appsflyer.deeplink.DeepLinkListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    /** One logged event: its name and values. */
    public static final class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values == null ? new HashMap<>() : new HashMap<>(values);
        }
    }

    private final List<Event> events = new ArrayList<>();
    private String devKey;
    private String customerUserId;
    private String uninstallToken;
    private String inviteOneLinkId;
    private boolean anonymized;
    private boolean stopped;
    private boolean started;
    private DeepLinkListener deepLinkListener;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /**
     * Stores only the key; the conversion listener is never called, whereas AppsFlyer delivers
     * conversion data to it.
     */
    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        return this;
    }

    /**
     * Ignored here, as are the two collection settings below, while the SDK acts on them.
     */
    public void setDebugLog(boolean debug) {
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public void anonymizeUser(boolean anonymize) {
        anonymized = anonymize;
    }

    public void setCollectAndroidID(boolean collect) {
    }

    public void setCollectIMEI(boolean collect) {
    }

    public void updateServerUninstallToken(Context context, String token) {
        uninstallToken = token;
    }

    public void setAppInviteOneLink(String oneLinkId) {
        inviteOneLinkId = oneLinkId;
    }

    public void subscribeForDeepLink(DeepLinkListener listener) {
        deepLinkListener = listener;
    }

    /**
     * A fixed string, not a real version number.
     */
    public String getSdkVersion() {
        return "stand-in";
    }

    public boolean isStopped() {
        return stopped;
    }

    public void start(Context context) {
        if (!stopped) started = true;
    }

    public void stop(boolean stop, Context context) {
        stopped = stop;
        if (stop) started = false;
    }

    public synchronized String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong());
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    /** Nothing is logged while collection is stopped. */
    public synchronized void logEvent(Context context, String name, Map<String, Object> values) {
        // Kept in memory only; the SDK sends events to its servers.
        if (!stopped) events.add(new Event(name, values));
    }

    public synchronized List<Event> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    public String getCustomerUserId() {
        return customerUserId;
    }

    public String getUninstallToken() {
        return uninstallToken;
    }

    public String getAppInviteOneLink() {
        return inviteOneLinkId;
    }

    public boolean isStarted() {
        return started;
    }
}
