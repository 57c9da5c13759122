/*
 * Drives two extension classes. Each is created by name and called by method name with a JSON
 * string and a sequence id, and the test checks both the value returned and the result posted. The
 * AppsFlyer extension is checked for its UID, a failing invite link and event logging. The
 * Firebase extension is checked for an asynchronous instance id and for user properties, and the
 * main looper is drained before the asynchronous answer is read.
 */
package com.fenvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerLib;
import com.fenvitix.api.extend.INTLExtendResult;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ExtendTest extends INTLTestBase {

    @Test
    public void appsFlyerUidInviteAndEvents() throws Throwable {
        observe(1301);
        Object af = create("com.fenvitix.extend.AppsFlyerExtend", "s1");
        // The UID is returned directly and is also posted with ret_code_ 0 and the same string in
        // ret_msg_.
        String uid = (String) call(af, "getAppsFlyerUID", "{}", "s1");
        assertFalse(uid.isEmpty());
        assertEquals(uid, last().ret_msg_);
        assertEquals(0, last().ret_code_);

        // the OneLink service cannot be reached: the link request fails with 9999
        assertEquals("", call(af, "generateInviteLinkUrl", "{\"campaign\":\"c\",\"channel\":\"ch\",\"k\":\"v\"}", "s2"));
        INTLExtendResult link = (INTLExtendResult) last();
        assertEquals(9999, link.ret_code_);
        assertEquals("generateInviteLinkUrl", link.extend_method_name_);

        // logEvent is expected to record af_purchase and to turn the JSON number 3 into the string
        // "3".
        call(af, "logEvent", "{\"price\":3}", "s3");
        AppsFlyerLib.Event event = lastEvent();
        assertEquals("af_purchase", event.name);
        assertEquals("3", event.values.get("price"));
        call(af, "logInvite", "{\"channel\":\"line\",\"referrerId\":\"r9\"}", "s4");
        assertEquals("r9", lastEvent().values.get("referrerId"));
        // Four results are expected in all, one for each call above.
        assertEquals(4, results.size());
    }

    private static AppsFlyerLib.Event lastEvent() {
        java.util.List<AppsFlyerLib.Event> events = AppsFlyerLib.getInstance().getLoggedEvents();
        return events.get(events.size() - 1);
    }

    @Test
    public void firebaseInstanceIdAndUserProperty() throws Throwable {
        observe(1301);
        Object fb = create("com.fenvitix.extend.FirebaseExtend", "s1");
        call(fb, "getInstanceIDAsync", "{}", "s1");
        // the tasks library calls its listeners on the main thread
        ShadowLooper.idleMainLooper();
        // The instance id is expected as a 32-character string.
        assertEquals(32, last().ret_msg_.length());
        call(fb, "setUserProperty", "{\"name\":\"tier\",\"value\":\"gold\"}", "s2");
        assertEquals(0, last().ret_code_);
        assertEquals("gold", FirebaseAnalytics.getInstance(activity).getUserProperties().get("tier"));
        // With no name field the call is refused with ret_code_ 11 and a message containing
        // "invalid".
        call(fb, "setUserProperty", "{\"value\":\"gold\"}", "s3");
        assertEquals(11, last().ret_code_);
        assertTrue(last().ret_msg_.contains("invalid"));
    }
}
