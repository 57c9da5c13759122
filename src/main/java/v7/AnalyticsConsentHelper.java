package v7;

import com.fenvitix.analytics.AppsFlyerAnalytics;
import com.fenvitix.core.analytics.AnalyticsInterface;
import com.fenvitix.foundation.INTLLog;

import org.json.JSONObject;

/**
 * Applies the player's analytics consent to a plugin. The consent is JSON such as {"analytics_storage":"denied"};
 * a denied consent stops AppsFlyer's collection, a granted one starts it again.
 */
public class AnalyticsConsentHelper {

    public static void setConsent(AnalyticsInterface plugin, String consentJson) {
        boolean granted;
        try {
            granted = !"denied".equalsIgnoreCase(new JSONObject(consentJson).optString("analytics_storage", "granted"));
        } catch (Exception e) {
            INTLLog.e("invalid consent " + consentJson);
            return;
        }
        INTLLog.i(plugin.getClass().getSimpleName() + " analytics consent granted : " + granted);
        if (plugin instanceof AppsFlyerAnalytics) ((AppsFlyerAnalytics) plugin).setCollectionStop(!granted);
    }
}
