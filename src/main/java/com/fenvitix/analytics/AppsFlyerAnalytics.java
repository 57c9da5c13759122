/*
 * Connects the INTL analytics interface to the AppsFlyer SDK. init reads config, registers the
 * conversion listener and customer user id, and applies the privacy switches, uninstall token and
 * invite OneLink. It then subscribes to deep links, listens for push tokens, starts tracking and
 * may report channel_start. Login and logout update the customer user id, and reportEvent and
 * reportRevenue copy the caller's params into an Object map tagged with xwid. Deep-link callbacks
 * run from subscribeForDeepLink into sendDeepLinkResult, which renames click-event keys, fires a
 * plugin callback and re-reports through INTLAnalytics. The static isInitialized flag, set by
 * init, gates appsFlyerStart.
 */
package com.fenvitix.analytics;

import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.analytics.INTLAnalytics;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.deeplink.INTLDeepLink;
import com.fenvitix.api.extend.INTLExtendResult;
import com.fenvitix.core.analytics.AnalyticsInterface;
import com.fenvitix.core.interfaces.INewToken;
import com.fenvitix.core.push.PushTokenManager;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import v7.AnalyticsConsentHelper;

public class AppsFlyerAnalytics implements AnalyticsInterface, INewToken {

    /**
     * The same text is used as the channel in reportPlugin, INTLDeepLink.receive and the 1301
     * INTLExtendResult.
     */
    public static final String INTL_APPSFLYER_CHANNEL = "AppsFlyer";
    /**
     * Key handed to IT.getDebugMode to decide setDebugLog; its default is false.
     */
    private static final String INTL_APPSFLYER_DEBUG = "AppsFlyer";
    private static final String INTL_APPSFLYER_ANONYMIZE_USER = "APPSFLYER_ANONYMIZE_USER_ENABLE";
    private static final String INTL_AF_INVITE_ONELINK_ID_ANDROID = "APPSFLYER_APP_INVITE_ONELINK_ID_ANDROID";
    private static final String INTL_APPSFLYER_APP_ANDROID_ID_ENABLE = "APPSFLYER_APP_ANDROID_ID_ENABLE";

    private static final String INTL_APPSFLYER_Plugin = "INTLAppsFlyer";

    private static final String INTL_APPSFLYER_KEY = "APPSFLYER_APP_KEY_ANDROID";
    private static final String INTL_FIREBASE_SENDER_ID = "FIREBASE_SENDER_ID";

    /**
     * Static, so every instance shares it; it stays false until init runs, and while it is false
     * appsFlyerStart does nothing.
     */
    public static boolean isInitialized = false;

    private static AppsFlyerConversionListener conversionListener;

    /**
     * Only has effect if called before init, because init builds its default listener only when
     * this field is still null and passes the current value to AppsFlyerLib.init.
     */
    public static void setAppsFlyerConversionListener(AppsFlyerConversionListener listener) {
        conversionListener = listener;
    }

    /**
     * Posts start to the current activity's UI thread with the Application; it only logs an error
     * when there is no activity, and exceptions from posting are logged rather than thrown.
     */
    private void appsFlyerStart() {
        if (isInitialized) {
            INTLLog.i("AppsFlyer initialized");
            if (INTLSDK.getActivity() != null) {
                try {
                    INTLSDK.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked when the runnable runs rather than when it is posted, so a
                            // stop issued in between prevents the start.
                            if (!AppsFlyerLib.getInstance().isStopped()) {
                                AppsFlyerLib.getInstance().start(INTLSDK.getActivity().getApplication());
                            }
                        }
                    });
                } catch (Exception e) {
                    INTLLog.e("appsflyer start tracking error, message : " + e.getMessage());
                }
            } else {
                INTLLog.e("must execute INTLSDK.initialize() first !!!");
            }
        }
    }

    @Override
    public String getUAID() {
        INTLLog.i("Appsflyer getUAID");
        // Reads the AppsFlyer UID with the application context of the current activity.
        return AppsFlyerLib.getInstance().getAppsFlyerUID(INTLSDK.getActivity().getApplicationContext());
    }

    @Override
    public void init() {
        INTLLog.i("AppsFlyerStat init...");
        boolean debugMode = IT.getDebugMode(INTL_APPSFLYER_DEBUG, false);
        // An empty default is passed straight to AppsFlyerLib.init when the key is not configured.
        String key = INTLConfig.getConfig(INTL_APPSFLYER_KEY, "");

        // A listener set earlier through setAppsFlyerConversionListener is kept; otherwise a
        // default one is installed whose callbacks produce no output.
        if (conversionListener == null) {
            conversionListener = new AppsFlyerConversionListener() {
                @Override
                public void onConversionDataSuccess(Map<String, Object> conversionData) {
                    for (String attrName : conversionData.keySet()) {
                        Objects.toString(conversionData.get(attrName));
                    }
                }

                @Override
                public void onConversionDataFail(String errorMessage) {
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> conversionData) {
                    for (String attrName : conversionData.keySet()) {
                        String log = conversionData.get(attrName);
                    }
                }

                @Override
                public void onAttributionFailure(String errorMessage) {
                }
            };
        }
        // The key and listener are registered with the Application before any of the settings
        // below are applied.
        AppsFlyerLib.getInstance().init(key, conversionListener, INTLSDK.getActivity().getApplication());
        AppsFlyerLib.getInstance().setDebugLog(debugMode);
        // set user id
        AppsFlyerLib.getInstance().setCustomerUserId(getOpenId());
        // Anonymization stays off unless APPSFLYER_ANONYMIZE_USER_ENABLE is configured as true.
        boolean enable = INTLConfig.getConfig(INTL_APPSFLYER_ANONYMIZE_USER, false);
        AppsFlyerLib.getInstance().anonymizeUser(enable);

        Context context = INTLSDK.getActivity().getApplicationContext();

        //to deactivate the collection by default
        INTLLog.i("don't collect android id by default");
        AppsFlyerLib.getInstance().setCollectAndroidID(false);

        // A configured FIREBASE_SENDER_ID is registered as the uninstall token; onNewToken later
        // replaces it with the real push token.
        String senderId = INTLConfig.getConfig(INTL_FIREBASE_SENDER_ID, "");
        if (EmptyUtils.isNonEmpty(senderId)) {
            INTLLog.i("firebase sender id is " + senderId);
            AppsFlyerLib.getInstance().updateServerUninstallToken(INTLSDK.getActivity(), senderId);
        } else {
            INTLLog.i("firebase sender id is empty");
        }

        // 不搜集IMEI
        AppsFlyerLib.getInstance().setCollectIMEI(false);
        // Set before appsFlyerStart below, which returns early while the flag is false.
        isInitialized = true;

        String inviteOneLink = INTLConfig.getConfig(INTL_AF_INVITE_ONELINK_ID_ANDROID, "");
        // An unconfigured id is passed on as "".
        AppsFlyerLib.getInstance().setAppInviteOneLink(inviteOneLink);
        // The deep-link listener is registered before tracking is started below.
        subscribeForDeepLink();
        // add push token listener
        PushTokenManager.getInstance().addTokenListener(this);
        // appsflyer版本号
        String appsflyerSDKVersion = AppsFlyerLib.getInstance().getSdkVersion();
        INTLLog.i("appsflyer version is : " + appsflyerSDKVersion);
        // Runs asynchronously on the UI thread, so init may return before start executes.
        appsFlyerStart();
        // Reports the plugin name, channel and the SDK version read just above.
        IT.reportPlugin(INTL_APPSFLYER_Plugin, "1.32.00.990", INTL_APPSFLYER_CHANNEL, appsflyerSDKVersion, "");

        // Defaults to true; the event gets a fresh sequence id and null params, so only xwid is
        // sent.
        boolean enable_channel_start = INTLConfig.getConfig("ANALYTICS_CHANNEL_START_ENABLE", true);
        if (enable_channel_start)
        {
            INTLLog.i("[AnalyticsAppsFlyer]: channel start invoked");
            reportEvent(IT.createSequenceId(), "channel_start", null, "");
        }
    }

    /**
     * Never returns null: a missing auth result or an empty openid both give "".
     */
    private String getOpenId() {
        String openid = null;
        INTLAuthResult authResult = INTLAuth.getAuthResult();
        if (authResult != null && EmptyUtils.isNonEmpty(authResult.openid_)) {
            openid = authResult.openid_;
        }

        if (openid == null) {
            openid = "";
        }
        return openid;
    }

    @Override
    public void setConsent(String consent) {
        // Consent handling is delegated to AnalyticsConsentHelper with this instance.
        AnalyticsConsentHelper.setConsent(this, consent);
    }

    @Override
    public void onLoginNotify(INTLAuthResult authResult) {
        String openid = authResult.openid_;
        INTLLog.i("onLoginNotify, authResult : " + authResult);
        // The logged-in openid replaces the id set during init, before the report switch is
        // checked, so it updates even when no auth event is sent.
        AppsFlyerLib.getInstance().setCustomerUserId(openid);

        // Auth events are sent only when ANALYTICS_AUTH_REPORT_ENABLE in the "INTL" section is
        // true; it defaults to false.
        boolean enable = INTLConfig.getBool("ANALYTICS_AUTH_REPORT_ENABLE", false, "INTL");
        if (!enable) {
            INTLLog.i("ANALYTICS_AUTH_REPORT_ENABLE is false");
            return;
        }

        // firstLogin
        String authEvent;
        // Only first_login_ == 1 counts as registration; any other value, such as 0, gives
        // af_login.
        if (authResult.first_login_ == 1) {
            authEvent = "af_complete_registration";
        }
        // Login
        else {
            authEvent = "af_login";
        }

        INTLLog.i("first_login_ : " + authResult.first_login_ + ", authEvent : " + authEvent);
        HashMap<String, String> params = new HashMap<String, String>();
        // firebase_app_instance_id
        String firebaseAppInstanceId = INTLAnalytics.getInstanceID("Firebase");
        // The Firebase ids are added only when non-empty, but method_id is always added as a
        // string; for example 3 becomes "3".
        if (!EmptyUtils.isEmpty(firebaseAppInstanceId)) {
            params.put("firebase_app_instance_id", firebaseAppInstanceId);
        }
        // firebase_installations_id
        String firebaseInstallationsId = INTLAnalytics.getInstallationID("Firebase");
        if (!EmptyUtils.isEmpty(firebaseInstallationsId)) {
            params.put("firebase_installations_id", firebaseInstallationsId);
        }
        // method_id
        params.put("method_id", String.valueOf(authResult.method_id_));
        // Sent with an empty seqId and null extendJson, so the log line begins with "[]".
        this.reportEvent("", authEvent, params, null);
    }

    @Override
    public void onLogoutNotify() {
        INTLLog.i("onLogoutNotify");
        // Passing null clears the customer user id for later events.
        AppsFlyerLib.getInstance().setCustomerUserId(null);
    }

    @Override
    public void onNewToken(String token) {
        //注册成功
        if (INTLSDK.getActivity() == null) {
            // Without an activity the token is dropped; it is not stored for a later retry.
            INTLLog.w("INTLSDK.getActivity() is null");
            return;
        }
        INTLLog.i("token:" + token);
        // update uninstall token
        AppsFlyerLib.getInstance().updateServerUninstallToken(INTLSDK.getActivity(), token);
    }

    @Override
    public void reportEvent(String seqId, String eventName, HashMap<String, String> params, String extendJson) {
        INTLLog.i("[" + seqId + "] reportEvent eventName : " + eventName + ", params : " + (params != null ? params.toString() : "NULL") + " extraJson : " + extendJson);
        // Object values are needed because AppsFlyer logEvent takes a Map<String, Object>.
        HashMap<String, Object> eventParams = new HashMap<String, Object>();
        // xwid
        String xwid = IT.getUUId();
        // xwid goes in first, so a caller param also named "xwid" overwrites it.
        eventParams.put("xwid", xwid);
        INTLLog.i("[ seqID=" + seqId + " ] xwid=" + xwid);

        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                eventParams.put(entry.getKey(), entry.getValue());
            }
        }

        // extendJson is only logged and never sent.
        AppsFlyerLib.getInstance().logEvent(INTLSDK.getActivity().getApplicationContext(), eventName, eventParams);
    }

    @Override
    public void reportRevenue(String seqId, String eventName, String currencyType, String revenue, HashMap<String, String> params, String extendJson) {
        INTLLog.i("[" + seqId + "] reportRevenue eventName : " + eventName + ", params : " + (params != null ? params.toString() : "NULL") + " extraJson : " + extendJson);
        HashMap<String, Object> eventParams = new HashMap<String, Object>();
        // xwid
        String xwid = IT.getUUId();
        eventParams.put("xwid", xwid);
        INTLLog.i("[ seqID=" + seqId + " ] xwid=" + xwid);

        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                eventParams.put(entry.getKey(), entry.getValue());
            }
        }
        // Put after the caller params, so these override caller keys of the same name; revenue
        // stays a string, for example "0.99".
        eventParams.put("af_revenue", revenue);
        eventParams.put("af_currency", currencyType);
        // Unlike reportEvent, this passes the Activity itself rather than the application context.
        AppsFlyerLib.getInstance().logEvent(INTLSDK.getActivity(), eventName, eventParams);
    }

    /**
     * Flattens the JSON into a string map with optString, so {"is_deferred":"11"} becomes the
     * entry is_deferred → "11"; a null object reports nothing.
     */
    private void reportDeepLinkResult(JSONObject eventParams) {
        if (eventParams != null) {
            HashMap<String, String> params = new HashMap<String, String>(eventParams.length());
            Iterator<String> keys = eventParams.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                params.put(key, eventParams.optString(key));
            }
            INTLAnalytics.reportAFDeepLinkEvent("UADeeplink", params, "");
        }
    }

    /**
     * Proceeds only on FOUND with a non-null DeepLink; every other case returns silently.
     */
    private void sendDeepLinkResult(DeepLinkResult deepLinkResult) {
        if (deepLinkResult.getStatus() == DeepLinkResult.Status.FOUND) {
            // DeepLink object forwarded by the SDK
            DeepLink deepLinkObj = deepLinkResult.getDeepLink();
            if (deepLinkObj != null) {
                int is_deferred;
                // isDeferred is a Boolean; Boolean.TRUE.equals treats null like false, so a null
                // gives 12, the same as a direct link.
                if (Boolean.TRUE.equals(deepLinkObj.isDeferred())) {
                    is_deferred = 11;
                } else {
                    is_deferred = 12;
                }
                JSONObject clickEvent = deepLinkObj.getClickEvent();
                try {
                    JSONObject eventParams = new JSONObject();
                    Iterator<String> keys = clickEvent.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Matching is case-insensitive: "AF_Channel" and "channel" both become
                        // "Channel", "Campaign" becomes "Campaign" and "CAMPAIGN_ID" becomes
                        // "CampaignID", while other keys keep their original spelling.
                        String value = key.toLowerCase();
                        String reportKey = key;

                        if ("channel".equals(value) || "af_channel".equals(value)) {
                            reportKey = "Channel";
                        } else if ("campaign".equals(value)) {
                            reportKey = "Campaign";
                        } else if ("campaign_id".equals(value)) {
                            reportKey = "CampaignID";
                        }
                        eventParams.put(reportKey, clickEvent.optString(key));
                    }
                    // Added after the loop, so these overwrite same-named click-event keys; in
                    // particular getCampaignId replaces any CampaignID mapped from campaign_id.
                    eventParams.put("is_deferred", String.valueOf(is_deferred));
                    eventParams.put("CampaignID", deepLinkObj.getCampaignId());
                    eventParams.put("Deeplink_result", "13");

                    // Only deferred links go to INTLDeepLink.receive; direct links still get the
                    // callback and the report below.
                    if (Boolean.TRUE.equals(deepLinkObj.isDeferred())) {
                        INTLDeepLink.receive(deepLinkObj.getStringValue("link"), INTL_APPSFLYER_CHANNEL, Boolean.TRUE.equals(deepLinkObj.isDeferred()), deepLinkObj.getClickEvent().toString());
                    }

                    // The callback always reports return code 0 with the whole click-event JSON as
                    // extra_json_.
                    INTLResult result = new INTLExtendResult(1301, 0, INTL_APPSFLYER_CHANNEL, "onDeepLinkResult");
                    result.ret_msg_ = "success";
                    result.extra_json_ = clickEvent.toString();
                    IT.onPluginRetCallback(1301, result, IT.createSequenceId());

                    // 上报deeplink
                    reportDeepLinkResult(eventParams);
                } catch (Exception e) {
                    // Any exception here skips the remaining steps, including the callback and the
                    // report, and is logged only at info level.
                    INTLLog.i("Error happened when getting deeplink result, message:" + e.getMessage());
                }
            }
        }
    }

    private void subscribeForDeepLink() {
        // The listener only logs and checks the status; all forwarding happens in
        // sendDeepLinkResult, which checks FOUND again.
        AppsFlyerLib.getInstance().subscribeForDeepLink(new DeepLinkListener() {
            @Override
            public void onDeepLinking(DeepLinkResult deepLinkResult) {
                DeepLinkResult.Status dlStatus = deepLinkResult.getStatus();
                if (dlStatus == DeepLinkResult.Status.FOUND) {
                    INTLLog.i("Deep link found");
                } else if (dlStatus == DeepLinkResult.Status.NOT_FOUND) {
                    INTLLog.i("Deep link not found");
                    // NOT_FOUND and ERROR return here, so no plugin callback and no report are
                    // produced.
                    return;
                } else {
                    // dlStatus == DeepLinkResult.Status.ERROR
                    DeepLinkResult.Error dlError = deepLinkResult.getError();
                    INTLLog.i("There was an error getting Deep Link data: " + dlError.toString());
                    return;
                }

                // DeepLink object forwarded by the SDK
                DeepLink deepLinkObj = deepLinkResult.getDeepLink();
                try {
                    // The toString call inside try doubles as a null check: a null DeepLink
                    // throws, is caught, and ends the handler.
                    INTLLog.i("The DeepLink data is: " + deepLinkObj.toString());
                } catch (Exception e) {
                    INTLLog.i("DeepLink data came back null");
                    return;
                }

                if (Boolean.TRUE.equals(deepLinkObj.isDeferred())) {
                    INTLLog.i("This is a deferred deep link");
                } else {
                    INTLLog.i("This is a direct deep link");
                }

                try {
                    // A missing deep-link value is only logged; processing still reaches
                    // sendDeepLinkResult.
                    INTLLog.i("The DeepLink will route to: " + deepLinkObj.getDeepLinkValue());
                } catch (Exception e) {
                    INTLLog.i("Deep Link Value was not found in DeepLink data");
                }
                sendDeepLinkResult(deepLinkResult);
            }
        });
    }

    public void setCollectionStop(boolean stopped) {
        INTLLog.i("setCollectionStop:" + stopped);
        // 中途禁用AppsFlyer SDK
        AppsFlyerLib.getInstance().stop(stopped, INTLSDK.getActivity().getApplicationContext());
    }
}
