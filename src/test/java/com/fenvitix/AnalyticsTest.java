/*
 * Checks three analytics plugins. Each plugin is loaded by class name, used only through
 * AnalyticsInterface and initialised. It then gets login, logout, event, revenue, push-token and
 * consent calls, and the test reads back what the Adjust, AppsFlyer and AppEventsLogger classes
 * recorded. Login state from onLoginNotify stays in the plugin, so the order of calls matters:
 * openid-bound values are expected after login and gone after logout. In each test the push-token
 * check comes after init and goes through the PushTokenManager singleton, not through the plugin.
 */
package com.fenvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.fenvitix.api.analytics.INTLAdjustAttrsChangedResult;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.core.analytics.AnalyticsInterface;
import com.fenvitix.core.push.PushTokenManager;
import com.fenvitix.tools.IT;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends INTLTestBase {

    /**
     * Loads a plugin by its simple name in package com.fenvitix.analytics through its public
     * no-argument constructor. A missing class or constructor surfaces as the thrown exception and
     * fails the test.
     */
    private static AnalyticsInterface plugin(String name) throws Exception {
        return (AnalyticsInterface) Class.forName("com.fenvitix.analytics." + name).getConstructor().newInstance();
    }

    @Test
    public void adjustAttributionEventsAndPushToken() throws Exception {
        // Registers id 704 with the base class before init, because the attribution result read
        // back through last() is produced during init.
        observe(704);
        AnalyticsInterface adjust = plugin("AdjustAnalytics");
        adjust.init();
        // Runs the tasks queued on the main looper, so that callbacks posted during init have run
        // before the assertions read their output.
        ShadowLooper.idleMainLooper();
        INTLAdjustAttrsChangedResult attribution = (INTLAdjustAttrsChangedResult) last();
        assertEquals(742, attribution.method_id_);
        // a NaN cost is sent as 0
        assertEquals(0.0, new JSONObject(attribution.adjust_attribution_).getDouble("attribution_cost_amount"), 0);
        // getUAID is expected to return exactly the adid that Adjust itself reports.
        assertEquals(Adjust.getAdid(), adjust.getUAID());

        INTLAuthResult login = new INTLAuthResult();
        login.openid_ = "open-1";
        adjust.onLoginNotify(login);
        HashMap<String, String> params = new HashMap<>();
        params.put("level", "3");
        // With isPartnerParameters set to true, the test expects the openid from login, xwid and
        // the caller's level all among partnerParameters.
        adjust.reportEvent("s1", "tok1", params, "{\"isPartnerParameters\":true}");
        AdjustEvent event = lastAdjustEvent();
        assertEquals("tok1", event.eventToken);
        assertEquals("open-1", event.partnerParameters.get("openid"));
        assertEquals(IT.getUUId(), event.partnerParameters.get("xwid"));
        assertEquals("3", event.partnerParameters.get("level"));

        adjust.onLogoutNotify();
        // No flag is passed and the user has logged out, so callbackParameters must lack openid.
        // The revenue string 4.99 is expected as the double 4.99.
        adjust.reportRevenue("s2", "tok2", "USD", "4.99", null, "");
        event = lastAdjustEvent();
        assertEquals(4.99, event.revenue, 0);
        assertTrue(!event.callbackParameters.containsKey("openid"));

        // an empty event token is refused
        int tracked = Adjust.getTrackedEvents().size();
        adjust.reportEvent("s3", "", null, "");
        assertEquals(tracked, Adjust.getTrackedEvents().size());

        // The token is handed to the PushTokenManager singleton, never to the plugin, and the
        // assertion expects it to arrive at Adjust anyway.
        PushTokenManager.getInstance().onNewToken("push-1");
        assertEquals("push-1", Adjust.getPushToken());
    }

    /**
     * Assumes at least one event was tracked; on an empty list, get(-1) throws
     * IndexOutOfBoundsException.
     */
    private static AdjustEvent lastAdjustEvent() {
        List<AdjustEvent> events = Adjust.getTrackedEvents();
        return events.get(events.size() - 1);
    }

    @Test
    public void appsFlyerStartEventsLoginAndConsent() throws Exception {
        // This is the same AppsFlyerLib singleton the plugin uses, kept here so its state can be
        // read directly.
        AppsFlyerLib af = AppsFlyerLib.getInstance();
        AnalyticsInterface plugin = plugin("AppsFlyerAnalytics");
        plugin.init();
        ShadowLooper.idleMainLooper();
        assertTrue(af.isStarted());
        // channel_start must be the most recent event right after init.
        assertEquals("channel_start", lastEvent().name);

        INTLAuthResult login = new INTLAuthResult();
        login.openid_ = "open-2";
        plugin.onLoginNotify(login);
        assertEquals("open-2", af.getCustomerUserId());
        plugin.reportRevenue("s1", "buy", "USD", "0.99", null, "");
        // Revenue keeps its string form under af_revenue, and xwid is expected among the event
        // values even though the caller passed no params.
        assertEquals("0.99", lastEvent().values.get("af_revenue"));
        assertNotNull(lastEvent().values.get("xwid"));
        plugin.onLogoutNotify();
        assertEquals(null, af.getCustomerUserId());

        PushTokenManager.getInstance().onNewToken("push-2");
        assertEquals("push-2", af.getUninstallToken());

        // a denied consent stops collection: no more events
        plugin.setConsent("{\"analytics_storage\":\"denied\"}");
        // The count is taken after consent is denied. A report made under denial must leave it
        // unchanged, and one made after granting must add exactly one.
        int logged = af.getLoggedEvents().size();
        plugin.reportEvent("s2", "e", null, "");
        assertEquals(logged, af.getLoggedEvents().size());
        plugin.setConsent("{\"analytics_storage\":\"granted\"}");
        plugin.reportEvent("s3", "e", null, "");
        assertEquals(logged + 1, af.getLoggedEvents().size());
    }

    /**
     * Like lastAdjustEvent, this needs a non-empty list or get(-1) throws.
     */
    private static AppsFlyerLib.Event lastEvent() {
        List<AppsFlyerLib.Event> events = AppsFlyerLib.getInstance().getLoggedEvents();
        return events.get(events.size() - 1);
    }

    @Test
    public void garenaEventsGoToFacebookAppEvents() throws Exception {
        // MSDK is started before the plugin's init, because getUAID is compared with
        // MSDK.getDeviceID below.
        com.ixtefen.sdk.android.MSDKTestStart.start();
        AnalyticsInterface garena = plugin("GarenaAnalytics");
        garena.init();
        assertEquals(Long.toString(com.ixtefen.sdk.android.MSDK.getDeviceID()), garena.getUAID());
        HashMap<String, String> params = new HashMap<>();
        params.put("stage", "2");
        int logged = AppEventsLogger.events.size();
        // The subChannel list names Facebook. The second report has an empty event name, so only
        // one event is expected to reach AppEventsLogger, at index logged.
        garena.reportEvent("s1", "race_won", params, "{\"subChannel\":\"Facebook,VK\"}");
        garena.reportEvent("s2", "", params, "");
        assertEquals(logged + 1, AppEventsLogger.events.size());
        AppEventsLogger.Event event = AppEventsLogger.events.get(logged);
        assertEquals("race_won", event.getName());
        assertEquals("2", event.getParameters().getString("stage"));
    }
}
