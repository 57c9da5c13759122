/*
 * Connects the SDK's analytics interface to the Adjust SDK. init must run first: it builds an
 * AdjustConfig from INTLConfig values (app token, environment, URL strategy, default tracker,
 * deep-link listener, optional app secret and sub-domain), starts Adjust, registers for push
 * tokens and reports a start event. Login and logout notifications set and clear gOpenId.
 * reportEvent and reportRevenue attach that open id and an xwid to every tracked event, as either
 * callback or partner parameters. Attribution changes from Adjust are serialized to JSON and
 * returned through IT.onPluginRetCallback.
 */
package com.fenvitix.analytics;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.analytics.INTLAdjustAttrsChangedResult;
import com.fenvitix.api.analytics.INTLAnalytics;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.core.analytics.AnalyticsInterface;
import com.fenvitix.core.interfaces.INewToken;
import com.fenvitix.core.push.PushTokenManager;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdjustAnalytics implements AnalyticsInterface, INewToken {

    private static final String ADJUST_APP_TOKEN = "ADJUST_APP_TOKEN_ANDROID";

    private static final String INTL_ADJUST_APPSECRET = "ADJUST_APPSECRET_ANDROID";

    private static final String INTL_ADJUST_INFO1 = "ADJUST_INFO1_ANDROID";

    private static final String INTL_ADJUST_INFO2 = "ADJUST_INFO2_ANDROID";

    private static final String INTL_ADJUST_INFO3 = "ADJUST_INFO3_ANDROID";

    private static final String INTL_ADJUST_INFO4 = "ADJUST_INFO4_ANDROID";

    private static final String INTL_ADJUST_LAUNCH_DEEP_LINKING = "ADJUST_OPEN_DEEPLINK_ENABLE";

    private static final String INTL_ADJUST_DEFERED_REATTRIBUTION = "ADJUST_DEFERED_REATTRIBUTION";

    public static final String INTL_ADJUST_URL_STRATEGY = "ADJUST_URL_STRATEGY_ANDROID";

    /**
     * Becomes true only once Adjust.onCreate has returned in init; no code here sets it back to
     * false.
     */
    public static boolean isInitialized = false;


    /**
     * Default signature version, and the only version for which init applies the app secret.
     */
    private static final int INTL_ADJUST_SIGNATURE_V1 = 1;

    public static final String INTL_ADJUST_SIGNATURE_VERSION_ANDROID = "ADJUST_SIGNATURE_VERSION_ANDROID";

    private static final String INTL_ADJUST_CHANNEL = "Adjust";

    private static final String INTL_ADJUST_DEBUG = "Adjust";

    private static final String INTL_ADJUST_Plugin = "INTLAdjust";

    private static final String INTL_ADJUST_SUB_DOMAIN = "ADJUST_SUB_DOMAIN";

    private static final String INTL_ADJUST_REPORT_TYPE = "AdjustAnalytics";

    /**
     * Open id of the logged-in user, empty after logout; it is attached to events only when
     * non-empty.
     */
    private String gOpenId = "";

    /**
     * Boolean key read from an event's extraJson; when true, all event parameters are sent as
     * partner parameters instead of callback parameters.
     */
    private static final String INTL_ADJUST_IS_PARTNER_PARAMETERS = "isPartnerParameters";

    @Override
    public void init() {
        INTLLog.i("AdjustAnalytics start");
        // Unlike onNewToken, this does not check for a null activity, so init expects the SDK
        // activity to be set already.
        Context context = INTLSDK.getActivity().getApplicationContext();

        // Debug mode chooses both the sandbox environment and verbose logging; otherwise Adjust
        // runs in production with error-only logs.
        boolean isDebug = IT.getDebugMode(INTL_ADJUST_DEBUG, false);
        String environment = isDebug ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
        String appToken = INTLConfig.getConfig(ADJUST_APP_TOKEN, "");
        AdjustConfig config = new AdjustConfig(context, appToken, environment);
        // Asks Adjust for cost data, which fills the cost fields read in the attribution listener
        // below.
        config.setNeedsCost(true);
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                INTLLog.d("onAttributionChanged: " + attribution);
                JSONObject paramsJObj = new JSONObject();
                try {
                    paramsJObj.put("attribution_provider", INTL_ADJUST_CHANNEL);
                    paramsJObj.put("attribution_tracker_token", attribution.trackerToken);
                    paramsJObj.put("attribution_tracker_name", attribution.trackerName);
                    paramsJObj.put("attribution_network", attribution.network);
                    paramsJObj.put("attribution_campaign", attribution.campaign);
                    paramsJObj.put("attribution_adgroup", attribution.adgroup);
                    paramsJObj.put("attribution_creative", attribution.creative);
                    paramsJObj.put("attribution_click_label", attribution.clickLabel);
                    paramsJObj.put("attribution_adid", attribution.adid);
                    paramsJObj.put("attribution_cost_type", attribution.costType);
                    // NaN cost amounts are sent as 0.0 because org.json rejects NaN doubles with a
                    // JSONException.
                    paramsJObj.put("attribution_cost_amount", (attribution.costAmount.isNaN() ? 0.0d : attribution.costAmount.doubleValue()));
                    paramsJObj.put("attribution_cost_currency", attribution.costCurrency);
                } catch (JSONException e) {
                    INTLLog.w("Generate attrChangedParams failed: " + e.getMessage());
                }

                INTLLog.d("onAttributionChanged Json string: " + paramsJObj);
                INTLAdjustAttrsChangedResult intlResult = new INTLAdjustAttrsChangedResult();
                // Every attribution change is reported with method id 742 and code 704, each under
                // a new sequence id.
                intlResult.method_id_ = 742;
                intlResult.adjust_attribution_ = paramsJObj.toString();
                IT.onPluginRetCallback(704, intlResult, IT.createSequenceId());
            }
        });

        // Optional settings such as the URL strategy, default tracker and sub-domain are applied
        // only when their values are non-empty.
        String urlStrategy = INTLConfig.getConfig(INTL_ADJUST_URL_STRATEGY, "");
        if (!TextUtils.isEmpty(urlStrategy)) {
            config.setUrlStrategy(urlStrategy);
        }

        String trackerToken = IT.getAdjustTrackerToken();
        if (EmptyUtils.isNonEmpty(trackerToken)) {
            INTLLog.i("set default tracker : " + trackerToken);
            config.setDefaultTracker(trackerToken);
        }
        LogLevel logLevel = isDebug ? LogLevel.VERBOSE : LogLevel.ERROR;

        config.setLogLevel(logLevel);

        setDeepLinking(config);

        // The version defaults to 1, so the app secret is applied unless a different version is
        // configured.
        int adjustSignatureVersion = INTLConfig.getConfig(INTL_ADJUST_SIGNATURE_VERSION_ANDROID, INTL_ADJUST_SIGNATURE_V1);
        INTLLog.i("AdjustAnalytics adjustSignatureVersion : " + adjustSignatureVersion);
        if (INTL_ADJUST_SIGNATURE_V1 == adjustSignatureVersion) {
            setAppSecret(config);
        }

        String subDomain = INTLConfig.getConfig(INTL_ADJUST_SUB_DOMAIN, "");
        if (!EmptyUtils.isEmpty(subDomain)) {
            // The sub-domain replaces both the base and GDPR URLs, and it is set before
            // Adjust.onCreate.
            AdjustFactory.setBaseUrl(subDomain);
            AdjustFactory.setGdprUrl(subDomain);
        }

        // Every config setter above must run before this call, since onCreate consumes the
        // finished config.
        Adjust.onCreate(config);
        isInitialized = true;

        // Registers this object so that onNewToken forwards new push tokens to Adjust.
        PushTokenManager.getInstance().addTokenListener(this);

        // Report plugin after Adjust init
        IT.reportPlugin(INTL_ADJUST_Plugin,
                "1.22.01.491",
                INTL_ADJUST_CHANNEL,
                Adjust.getSdkVersion(),
                "");

        // Reports the configured start event at once; if the token is empty, reportEvent logs a
        // warning and tracks nothing.
        String applicationToken = INTLConfig.getString("ADJUST_CHANNEL_START_EVENT_TOKEN_ANDROID", "", "INTL");
        reportEvent(IT.createSequenceId(), applicationToken, null, "");
    }

    /**
     * A non-empty secret id is required. The secret id and four info values are each parsed to
     * long through valueOf, so blank or non-numeric values become 0, e.g. an info3 of "abc" is
     * passed as 0.
     */
    private void setAppSecret(AdjustConfig config) {
        String secretIdStr = INTLConfig.getConfig(INTL_ADJUST_APPSECRET, "");
        if (EmptyUtils.isNonEmpty(secretIdStr)) {
            String info1Str = INTLConfig.getConfig(INTL_ADJUST_INFO1, "");
            String info2Str = INTLConfig.getConfig(INTL_ADJUST_INFO2, "");
            String info3Str = INTLConfig.getConfig(INTL_ADJUST_INFO3, "");
            String info4Str = INTLConfig.getConfig(INTL_ADJUST_INFO4, "");
            INTLLog.i("app secret configured, applying to Adjust config");

            long secretId = valueOf(secretIdStr);
            long info1 = valueOf(info1Str);
            long info2 = valueOf(info2Str);
            long info3 = valueOf(info3Str);
            long info4 = valueOf(info4Str);
            // Any exception from setAppSecret is logged, so init goes on without a secret.
            try {
                config.setAppSecret(secretId, info1, info2, info3, info4);
            } catch (Exception e) {
                INTLLog.e("set app secret error, message: " + e.getMessage());
            }
        } else {
            INTLLog.w("secretId is empty");
        }
    }

    /**
     * Installs a listener for deep links received from Adjust. On each link it may reattribute
     * through appWillOpenUrl, then returns whether Adjust should launch the link. Both flags are
     * read from config on every call.
     */
    private void setDeepLinking(AdjustConfig config) {
        try {
            config.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
                @Override
                public boolean launchReceivedDeeplink(Uri deeplink) {
                    try {
                        // Reattribution and the report log happen only when this flag is true; a
                        // failure there is logged and does not change the return value.
                        if (INTLConfig.getConfig(INTL_ADJUST_DEFERED_REATTRIBUTION, false)) {
                            Adjust.appWillOpenUrl(deeplink);

                            IT.reportLog(INTL_ADJUST_REPORT_TYPE, null);
                        } else {
                            INTLLog.i("adjust defer reattribution is disabled");
                        }
                    } catch (Exception e) {
                        INTLLog.e("adjust open deep link " + (deeplink == null ? "null" : deeplink.toString()) + " failed : " + e.getMessage());
                    }

                    // Return whether the Adjust SDK should launch the deep link
                    return INTLConfig.getConfig(INTL_ADJUST_LAUNCH_DEEP_LINKING, false);
                }

            });
        } catch (Exception e) {
            INTLLog.e("set deep link error, message: " + e.getMessage());
        }
    }

    /**
     * Parses a decimal long and returns 0 for null, empty, malformed or out-of-range input, since
     * Long.valueOf throws NumberFormatException in each of those cases, e.g. "9223372036854775808"
     * gives 0.
     */
    private long valueOf(String str) {
        long value = 0;
        try {
            value = Long.valueOf(str);
        } catch (NumberFormatException e) {
            INTLLog.i("catch exception : " + e.getMessage());
        }
        return value;
    }

    /**
     * Tracks one Adjust event whose token is eventName. It adds xwid, the open id if one is set,
     * and every params entry, all as partner or callback parameters depending on the extraJson
     * flag.
     */
    @Override
    public void reportEvent(String callbackid, String eventName, HashMap<String, String> params, String extraJson) {
        INTLLog.i("[" + callbackid + "] reportEvent eventName : " + eventName + ", params : " + (params != null ? params.toString() : "NULL") + " extraJson : " + extraJson);

        // An empty token returns before any event is built, so nothing is tracked.
        if (EmptyUtils.isEmpty(eventName)) {
            INTLLog.w("[ " + callbackid + " ] must identify a event token in eventName");
            return;
        }
        INTLLog.i("[ " + callbackid + " ] " + eventName + " is executing");
        boolean isPartnerParameters = IT.getJsonBoolean(extraJson, INTL_ADJUST_IS_PARTNER_PARAMETERS);

        AdjustEvent event = new AdjustEvent(eventName);
        String xwid = IT.getUUId();
        if (isPartnerParameters) {
            event.addPartnerParameter("xwid", xwid);
            if (!EmptyUtils.isEmpty(gOpenId)) {
                event.addPartnerParameter("openid", gOpenId);
            }
        } else {
            event.addCallbackParameter("xwid", xwid);
            if (!EmptyUtils.isEmpty(gOpenId)) {
                event.addCallbackParameter("openid", gOpenId);
            }
        }
        INTLLog.i("[ opendid=" + gOpenId + " ] xwid=" + xwid);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (isPartnerParameters) {
                    event.addPartnerParameter(entry.getKey(), entry.getValue());
                } else {
                    event.addCallbackParameter(entry.getKey(), entry.getValue());
                }

            }
        }

        Adjust.trackEvent(event);
    }

    @Override
    public String getUAID() {
        INTLLog.i("Adjust getUAID");
        return Adjust.getAdid();
    }


    @Override
    public void onLoginNotify(INTLAuthResult authResult) {
        // The open id is stored before the config check, so later events carry it even when login
        // reporting is disabled.
        gOpenId = authResult.openid_;
        INTLLog.i("onLoginNotify, authResult : " + authResult);
        boolean reportAnalytic = INTLConfig.getBool("ANALYTICS_AUTH_REPORT_ENABLE", false, "INTL");
        if (!reportAnalytic) {
            INTLLog.i("ANALYTICS_AUTH_REPORT_ENABLE is false");
            return;
        }

        // first_login_ == 1 picks the register token and any other value picks the login token;
        // e.g. a first login with no register token configured logs a warning and reports nothing.
        String authEvent = INTLConfig.getString(authResult.first_login_ == 1 ? "ADJUST_REGISTER_EVENT_TOKEN_ANDROID" : "ADJUST_LOGIN_EVENT_TOKEN_ANDROID", "", "INTL");
        if (EmptyUtils.isEmpty(authEvent)) {
            INTLLog.w("first_login_ : " + authResult.first_login_ + ", but authEvent is empty.");
            return;
        }
        INTLLog.i("first_login_ : " + authResult.first_login_ + ", authEvent : " + authEvent);
        HashMap<String, String> params = new HashMap<>();
        params.put("openid", gOpenId);
        // The Firebase instance id and installation id are added only when they are available.
        String iid = INTLAnalytics.getInstanceID("Firebase");
        if (!EmptyUtils.isEmpty(iid)) {
            params.put("firebase_app_instance_id", iid);
        }

        String fid = INTLAnalytics.getInstallationID("Firebase");
        if (!EmptyUtils.isEmpty(fid)) {
            params.put("firebase_installations_id", fid);
        }
        params.put("method_id", String.valueOf(authResult.method_id_));
        // Sent with an empty callback id and null extraJson through reportEvent, which also adds
        // xwid and the open id.
        reportEvent("", authEvent, params, null);
    }

    @Override
    public void onLogoutNotify() {
        // Clearing the open id keeps events after logout from carrying openid.
        gOpenId = "";
    }

    /**
     * Builds its parameters exactly as reportEvent does, then sets revenue from the revenue string
     * in the given currency.
     */
    @Override
    public void reportRevenue(String callbackid, String eventName, String currency, String revenue, HashMap<String, String> params, String extraJson) {
        INTLLog.i("[" + callbackid + "] reportRevenue eventName : " + eventName + ", params : " + (params != null ? params.toString() : "NULL") + " extraJson : " + extraJson);

        if (EmptyUtils.isEmpty(eventName)) {
            INTLLog.w("[ " + callbackid + " ] must identify a event token in eventName");
            return;
        }
        INTLLog.i("[ " + callbackid + " ] " + eventName + " is executing");
        boolean isPartnerParameters = IT.getJsonBoolean(extraJson, INTL_ADJUST_IS_PARTNER_PARAMETERS);

        AdjustEvent event = new AdjustEvent(eventName);
        String xwid = IT.getUUId();
        if (isPartnerParameters) {
            event.addPartnerParameter("xwid", xwid);
            if (!EmptyUtils.isEmpty(gOpenId)) {
                event.addPartnerParameter("openid", gOpenId);
            }
        } else {
            event.addCallbackParameter("xwid", xwid);
            if (!EmptyUtils.isEmpty(gOpenId)) {
                event.addCallbackParameter("openid", gOpenId);
            }
        }
        INTLLog.i("[ opendid=" + gOpenId + " ] xwid=" + xwid);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (isPartnerParameters) {
                    event.addPartnerParameter(entry.getKey(), entry.getValue());
                } else {
                    event.addCallbackParameter(entry.getKey(), entry.getValue());
                }

            }
        }

        // Double.parseDouble is not guarded: a malformed string throws NumberFormatException and
        // null throws NullPointerException, so no event is tracked; e.g. "4.99" becomes 4.99.
        double revenueValue = Double.parseDouble(revenue);
        event.setRevenue(revenueValue, currency);
        Adjust.trackEvent(event);
    }

    @Override
    public void onNewToken(String token) {
        // Push tokens are dropped when no activity is set, because Adjust.setPushToken needs an
        // application context.
        Activity activity = INTLSDK.getActivity();
        if (activity == null) {
            INTLLog.w("INTLSDK.getActivity() is null");
            return;
        }
        INTLLog.i("token:" + token);
        Adjust.setPushToken(token, activity.getApplicationContext());
    }
}
