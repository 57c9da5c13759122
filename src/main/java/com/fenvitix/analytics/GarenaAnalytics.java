/*
 * Implements the analytics interface on top of Garena MSDK. The UAID is the MSDK device id as a
 * decimal string, and init only reports plugin information. Events are copied into a Bundle and
 * logged through FacebookLogger. reportRevenue only logs an error, and login and logout
 * notifications do nothing.
 */
package com.fenvitix.analytics;

import android.app.Activity;
import android.os.Bundle;

import com.ixtefen.sdk.android.MSDK;
import com.ixtefen.sdk.android.login.facebook.FacebookLogger;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.core.analytics.AnalyticsInterface;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import v7.AnalyticsConsentHelper;

public class GarenaAnalytics implements AnalyticsInterface {

    @Override
    public String getUAID() {
        INTLLog.i("Garena getUAID");
        long deviceID = MSDK.getDeviceID();
        // The long device id is rendered in decimal; for example 12345 becomes "12345".
        return Long.toString(deviceID);
    }

    @Override
    public void init() {
        INTLLog.i("Garena Analytics init");
        IT.reportPlugin("INTLGarena", "1.32.00.990", "Garena", MSDK.getVersionName(), "");
    }

    @Override
    public void reportEvent(String seqId, String eventName, HashMap<String, String> params, String extendJson) {
        INTLLog.i("[ " + seqId + " ] reportEvent eventName : " + eventName + ", params : " + (params != null ? params.toString() : "NULL") + " extraJson : " + extendJson);


        // An empty event name or a missing activity aborts before anything is logged to Facebook.
        if (EmptyUtils.isEmpty(eventName)) {
            INTLLog.e("[ " + seqId + "] must specify the eventName");
            return;
        }
        Activity activity = INTLSDK.getActivity();
        if (activity == null) {
            INTLLog.e("[ " + seqId + "] must execute INTLSDK.initialize() first !!!");
            return;
        }

        // Every param is stored as a string; null params give an empty Bundle.
        Bundle bundle = new Bundle();
        if (params != null) {
            Iterator iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }

        // subChannel from extendJson is split on commas with no trimming and a case-sensitive
        // match, so "Facebook,Facebook" logs twice and " Facebook" is rejected; a missing or empty
        // value falls back to a single Facebook log.
        String subChannels = IT.getJsonString(extendJson, "subChannel");
        if (!EmptyUtils.isEmpty(subChannels)) {
            String[] split = subChannels.split(",");
            for (String oneSubChannel : split) {
                if (oneSubChannel.equals("Facebook")) {
                    // The event is always logged with a value of 0.
                    FacebookLogger.logEvent(activity, eventName, 0d, bundle);
                }else {
                    INTLLog.e("[ " + seqId + "] not support subChannel: " + oneSubChannel);
                }
            }
        }else{
            FacebookLogger.logEvent(activity,eventName,0d, bundle);
        }
    }

    @Override
    public void reportRevenue(String seqId, String eventName, String revenue, String currencyType, HashMap<String, String> params, String extendJson) {
        INTLLog.i("[ " + seqId + " ] reportRevenue eventName : " + eventName + ", params : " + (params != null ? params.toString() : "NULL") + " extraJson : " + extendJson);

        // The revenue is not forwarded anywhere; only the error is logged.
        INTLLog.e("[ " + seqId + "] Garena not support reportRevenue");
    }

    @Override
    public void setConsent(String consent) {
        // Consent handling is delegated to AnalyticsConsentHelper with this instance.
        AnalyticsConsentHelper.setConsent(this, consent);
    }

    @Override
    public void onLoginNotify(INTLAuthResult oldResult) {

    }

    @Override
    public void onLogoutNotify() {

    }
}
