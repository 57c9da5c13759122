/*
 * Exercises GarenaAuth and GarenaBind, created and called by reflection, while LoginHost drives
 * the sign-in activities and the web view. Each test starts with no active session and a fresh
 * host activity, and watches results for ids 101, 105, 106 and 1301. The test reads observerIds in
 * order to see which id each answer was filed under. Later steps in a test depend on the session
 * that earlier steps left in AccountManager, so the order of calls matters.
 */
package com.fenvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.auth.GarenaBind;
import com.ixtefen.sdk.android.login.AccountManager;
import com.ixtefen.sdk.android.login.AccountManagerInternal;
import com.ixtefen.sdk.android.login.LoginHost;
import com.ixtefen.sdk.android.login.listener.OnLoginListener;
import com.ixtefen.sdk.android.login.model.LoginSessionStatus;
import com.ixtefen.sdk.android.login.ui.LoginProxyActivity;
import com.ixtefen.sdk.android.login.web.ui.LoginWebAuthActivity;
import com.ixtefen.sdk.android.model.CommonError;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1-3 (login, auto-login and logout, bind) as the INTL core drives GarenaAuth and GarenaBind, against the account-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GarenaAuthTest extends INTLTestBase {
    /**
     * The plugin under test, created anew before each test.
     */
    private Object auth;

    @Before
    public void startLogin() throws Exception {
        // Clears any session left by an earlier test, so that each test starts signed out.
        AccountManagerInternal.INSTANCE.setActiveSession(null);
        activity = LoginHost.INSTANCE.start();
        INTLSDK.initialize(activity);
        observe(101, 105, 106, 1301);
        auth = create("com.fenvitix.auth.GarenaAuth", "s0");
    }

    /**
     * Builds the call parameters. subChannel is spliced into the extra JSON unescaped, so it must
     * not contain quotes.
     */
    private static INTLBaseParams params(String seq, int method, String subChannel) {
        INTLBaseParams params = new INTLBaseParams();
        params.seq_id_ = seq;
        params.method_id_ = method;
        params.extra_json_ = "{\"subChannel\":\"" + subChannel + "\"}";
        return params;
    }

    /**
     * Waits through LoginHost until at least count results exist, because sign-in answers arrive
     * asynchronously.
     */
    private void waitForResults(int count) {
        LoginHost.INSTANCE.waitFor(() -> results.size() >= count);
    }

    /**
     * Method 101 goes through autoLogin and any other method through login. Using "g" plus the
     * result count as the seq id keeps ids distinct across calls, and before + 1 waits for just
     * the one new answer.
     */
    private void guestLogin(int method) throws Throwable {
        int before = results.size();
        call(auth, method == 101 ? "autoLogin" : "login", params("g" + before, method, "Guest"), "");
        LoginHost.INSTANCE.launched(activity, LoginProxyActivity.class);
        waitForResults(before + 1);
    }

    @Test
    public void loginAnswersWithTheGarenaTokenAndRestoresAMatchingSession() throws Throwable {
        guestLogin(102);
        INTLAuthPluginResult login = (INTLAuthPluginResult) last();
        // The first answer is filed under observer id 106 although the call used method 102.
        assertEquals(106, (int) observerIds.get(0));
        assertEquals("Garena", login.channel_);
        assertEquals(10, login.channelid_);
        // The openid and the token in plugin_data_ must match the record that AccountManager saved
        // for the last login.
        assertEquals(AccountManager.getLastLoginRecord().getOpenId(), login.channel_openid_);
        assertEquals(AccountManager.getLastLoginRecord().getAccessToken(), new JSONObject(login.plugin_data_).getString("token"));
        assertEquals("Guest", new JSONObject(login.extra_json_).getString("subChannel"));

        // the same platform again: the last session is restored, no sign-in screen opens
        call(auth, "login", params("s2", 102, "Guest"), "");
        waitForResults(2);
        assertEquals(106, (int) observerIds.get(1));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // binding (103) to the platform already signed in, and an unknown sub channel, are refused with 11
        call(auth, "login", params("s3", 103, "Guest"), "");
        assertEquals(11, last().ret_code_);
        // Along with ret_code_ 11, third_code_ carries the INVALID_PARAMETERS code.
        assertEquals(CommonError.INVALID_PARAMETERS.getCode(), last().third_code_);
        call(auth, "login", params("s4", 102, "Twitter"), "");
        assertEquals(11, last().ret_code_);
        // Index 3 is the fourth answer, the Twitter refusal, and it is filed under 101.
        assertEquals(101, (int) observerIds.get(3));
    }

    @Test
    public void autoLoginAndLogout() throws Throwable {
        call(auth, "autoLogin", params("s1", 101, "Guest"), "");
        // With no saved session, auto-login fails at once with ret_code_ 10.
        assertEquals(10, last().ret_code_);
        assertEquals(45, call(auth, "getAuthOverTime"));

        // After a real login, auto-login succeeds and adds autoLoginFlags to extra_json_.
        guestLogin(102);
        guestLogin(101);
        assertTrue(new JSONObject(last().extra_json_).has("autoLoginFlags"));
        // An empty subChannel makes auto-login fail with 10, even with a session saved.
        call(auth, "autoLogin", params("s2", 101, ""), "");
        assertEquals(10, last().ret_code_);

        // logout takes no trailing argument. Its answer is the fifth result, filed under 105 with
        // method id 107, and it leaves AccountManager signed out.
        call(auth, "logout", params("s3", 102, "Guest"));
        waitForResults(5);
        assertEquals(105, (int) observerIds.get(4));
        assertEquals(107, last().method_id_);
        assertEquals(0, last().ret_code_);
        assertFalse(AccountManager.isLoggedIn());
    }

    @Test
    public void guestBindsAGarenaAccountThenLooksItUp() throws Throwable {
        // A guest must be signed in before a bind to another platform can start.
        guestLogin(102);
        // 103 with another platform: GarenaBind asks for a guest binding token through the web sign-in
        call(auth, "login", params("b1", 103, "Garena"), "");
        // The bind opens the proxy activity and then the web sign-in inside it. The test loads the
        // sign-in URL, signs in with a test user and hands the redirect back to the web view
        // client, so the web activity finishes.
        LoginProxyActivity proxy = LoginHost.INSTANCE.launched(activity, LoginProxyActivity.class);
        LoginWebAuthActivity web = LoginHost.INSTANCE.launched(proxy, LoginWebAuthActivity.class);
        String redirect = LoginHost.INSTANCE.signIn(shadowOf(web.getWebView()).getLastLoadedUrl(), "bob");
        shadowOf(web.getWebView()).getWebViewClient().shouldOverrideUrlLoading(web.getWebView(), LoginHost.INSTANCE.request(redirect));
        LoginHost.INSTANCE.waitFor(web::isFinishing);
        // Passing the web activity's result back to the proxy completes the request and yields the
        // second answer.
        LoginHost.INSTANCE.returnResult(proxy, web);
        waitForResults(2);
        JSONObject bind = new JSONObject(((INTLAuthPluginResult) last()).plugin_data_);
        assertFalse(bind.getBoolean("is_bind_channel"));
        assertEquals("v2", bind.getString("guest_bind_version"));
        assertTrue(bind.getString("garena_sns_token").length() > 0);
        // Completing the bind is expected to change the login platform type to 1. waitFor polls
        // for it because the change need not be immediate.
        GarenaBind.getInstance().onBindCompleted(true);
        LoginHost.INSTANCE.waitFor(() -> AccountManager.getLoginPlatformType() == 1);

        GarenaBind.getInstance().unbindGarenaSubChannel("u1", "Line");
        waitForResults(3);
        assertEquals(1404, last().third_code_);

        // rules: no login record, or the guest channel, cannot be bound
        GarenaBind.getInstance().startBinding(params("b2", 103, "Line"), null, "Line");
        assertEquals(10, last().ret_code_);
        GarenaBind.getInstance().startBinding(params("b3", 103, "Guest"), AccountManager.getLastLoginRecord(), "Guest");
        assertEquals(11, last().ret_code_);
    }

    @Test
    public void anIntermediateSessionStatusIsNotAnError() throws Exception {
        // The listener is a private nested class, built by reflection so that its status handling
        // can be checked without any sign-in.
        Class<?> type = Class.forName("com.fenvitix.auth.GarenaAuth$INTLGarenaAuthListener");
        java.lang.reflect.Constructor<?> ctor = type.getDeclaredConstructor(INTLBaseParams.class);
        ctor.setAccessible(true);
        OnLoginListener listener = (OnLoginListener) ctor.newInstance(params("c1", 102, "Guest"));
        // CREATED must post nothing. Only the closed-with-error status yields a result, with
        // ret_code_ 2 and the cancel code in third_code_.
        listener.onSessionStatusChanged(LoginSessionStatus.CREATED, null);
        listener.onSessionStatusChanged(LoginSessionStatus.CLOSED_WITH_ERROR, CommonError.USER_CANCELLED);
        assertEquals(1, results.size());
        assertEquals(2, last().ret_code_);
        assertEquals(CommonError.USER_CANCELLED.getCode(), last().third_code_);
    }
}
