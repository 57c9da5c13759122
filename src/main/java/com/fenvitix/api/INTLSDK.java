package com.fenvitix.api;

import android.app.Activity;

import com.fenvitix.api.analytics.INTLAnalytics;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.core.cutout.DisplayCutoutManager;
import com.fenvitix.foundation.Singleton;

import java.util.HashMap;

/** Holds the game's activity for the plugins; the game initializes it with its activity at start. */
public class INTLSDK {
    private static volatile Activity sActivity;

    /** Keeps the game's activity and starts the display cutout manager on it. */
    public static void initialize(Activity activity) {
        sActivity = activity;
        Singleton.getSingleton(DisplayCutoutManager.class).initialize(activity);
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static Activity getActivityCur() {
        return sActivity;
    }

    public static class Auth {
        public static INTLAuthResult getAuthResult() {
            return INTLAuth.getAuthResult();
        }
    }

    public static class Analytics {
        public static void reportAFDeepLinkEvent(String eventName, HashMap<String, String> params, String extraJson) {
            INTLAnalytics.reportAFDeepLinkEvent(eventName, params, extraJson);
        }
    }
}
