package com.fenvitix.api.analytics;

import com.fenvitix.FirebaseCommon;
import com.fenvitix.analytics.AppsFlyerAnalytics;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.foundation.Singleton;
import com.fenvitix.tools.IT;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;

public class INTLAnalytics {
    /** The Firebase app instance id once Firebase has it, else "". */
    public static String getInstanceID(String channel) {
        if (!FirebaseCommon.INTL_FIREBASE_CHANNEL.equals(channel) || INTLSDK.getActivity() == null) return "";
        Task<String> task = FirebaseAnalytics.getInstance(INTLSDK.getActivity().getApplicationContext()).getAppInstanceId();
        return task.isComplete() && task.isSuccessful() && task.getResult() != null ? task.getResult() : "";
    }

    /** The Firebase installations id; no installations SDK is in this build, so none is known. */
    public static String getInstallationID(String channel) {
        return "";
    }

    /** AppsFlyer deep-link reports go out as AppsFlyer events once AppsFlyer is initialized. */
    public static void reportAFDeepLinkEvent(String eventName, HashMap<String, String> params, String extraJson) {
        if (!AppsFlyerAnalytics.isInitialized) {
            INTLLog.w("reportAFDeepLinkEvent " + eventName + ": AppsFlyer not initialized");
            return;
        }
        Singleton.getSingleton(AppsFlyerAnalytics.class).reportEvent(IT.createSequenceId(), eventName, params, extraJson);
    }
}
