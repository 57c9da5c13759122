/*
 * Tests GarenaExtend's platform binding info and guest reset against TestPlatform, then the JSON
 * that GarenaPlatformAccountBindingInfo writes from a server-style response. The first test
 * depends on its order of steps. Before any login the request fails with 10; after an email login
 * and a Google binding made through AuthService, the same request succeeds and lists Google. The
 * second test feeds in numeric platform ids and checks the names written for them, along with the
 * handling of a non-numeric uid and missing user info.
 */
package com.fenvitix;

import static org.junit.Assert.assertEquals;

import com.fenvitix.common.GarenaPlatformAccountBindingInfo;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.TestPlatform;
import com.zalsabex.sdk.networking.service.AuthService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5 against the platform-server stand-in, then the binding info's JSON form. */
@RunWith(RobolectricTestRunner.class)
public class GarenaExtendTest extends INTLTestBase {

    @Test
    public void platformBindingInfoAndResetGuest() throws Throwable {
        TestPlatform.start();
        observe(1301);
        Object extend = create("com.fenvitix.extend.GarenaExtend", "s1");
        // no session yet
        call(extend, "requestPlatformBindingInfo", "{}", "s1");
        assertEquals(10, last().ret_code_);

        GGLoginSession session = TestPlatform.loginByEmail();
        JSONObject google = AuthService.exchangeGoogleTokenSync("google-player", GGPlatform.getAppId(), GGPlatform.getAppKey());
        // A latch holds the test until the bind callback has run, waiting at most ten seconds.
        CountDownLatch bound = new CountDownLatch(1);
        AuthService.appPlatformBindCreate(session.getTokenValue().getAuthToken(), google.getString("access_token"), json -> bound.countDown());
        bound.await(10, TimeUnit.SECONDS);

        call(extend, "requestPlatformBindingInfo", "{}", "s2");
        // This answer arrives asynchronously, so the test polls until the second result exists.
        TestPlatform.until(() -> results.size() == 2);
        assertEquals(0, last().ret_code_);
        JSONObject info = new JSONObject(last().ret_msg_);
        assertEquals("Google", info.getJSONArray("bounded_accounts").getJSONObject(0).getString("platform"));
        // The available platforms must appear in exactly this order.
        assertEquals(new JSONArray("[\"Facebook\",\"VK\",\"Line\",\"Twitter\"]").toString(), info.getJSONArray("available_platforms").toString());

        call(extend, "resetGuest", "{}", "s3");
        assertEquals(0, last().ret_code_);
    }

    @Test
    public void bindingInfoJsonRoundTrip() throws Exception {
        // Platform ids 3, 99 and 6 are available, and 8 and 1 are bound. The assertions expect 3
        // and 6 to become Facebook and Line, 8 to become Google, and 99 to vanish.
        JSONObject response = new JSONObject("{\"available_platforms\":[3,99,6],\"bounded_accounts\":[{\"platform\":8,\"uid\":\"42\","
                + "\"create_time\":1700000000,\"user_info\":{\"nickname\":\"ann\",\"gender\":1,\"icon\":\"i\"}},"
                + "{\"platform\":1,\"uid\":\"x\",\"create_time\":5}]}");
        JSONObject written = new JSONObject(new GarenaPlatformAccountBindingInfo(response, "Garena").toJSONString());
        // unknown platform ids are dropped
        assertEquals("[\"Facebook\",\"Line\"]", written.getJSONArray("available_platforms").toString());
        JSONObject first = written.getJSONArray("bounded_accounts").getJSONObject(0);
        assertEquals("Google", first.getString("platform"));
        // The uid string "42" is written as the number 42.
        assertEquals(42, first.getLong("uid"));
        assertEquals("ann", first.getJSONObject("user_info").getString("nickname"));
        JSONObject second = written.getJSONArray("bounded_accounts").getJSONObject(1);
        // a uid that is no number stays 0; no user info stays null
        assertEquals(0, second.getLong("uid"));
        assertEquals(true, second.isNull("user_info"));
        // The second constructor argument is written out as primary_platform.
        assertEquals("Garena", written.getString("primary_platform"));
    }
}
