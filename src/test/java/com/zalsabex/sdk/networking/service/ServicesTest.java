/*
 * Tests the AuthService, BillingService, AppService, UserService and SocialService calls against
 * the platform server, most tests starting from a new email session. Callback calls are made
 * blocking by the local await, task calls by TestPlatform.await, and the Sync methods are called
 * directly. The server records the last request per path, with headers under a "header:" prefix.
 * That lets the tests recompute HttpRequestTask.sign over the sent parameters and compare it with
 * the Authorization header. The flows covered are the guest token lifecycle, platform binding,
 * billing commit, eligibility and events, and app, user and friend queries.
 */
package com.zalsabex.sdk.networking.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.TestPlatform;
import com.zalsabex.sdk.data.AuthToken;
import com.zalsabex.sdk.data.GuestAccountRegInfo;
import com.zalsabex.sdk.networking.HttpRequestTask;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.zalsabex.sdk.networking.model.PaymentEligibility;
import com.zalsabex.sdk.request.ResponseType;
import com.ixtefen.pay.android.GGErrorCode;
import com.ixtefen.pay.android.GGPayRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import platform.server.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private PlatformServer server;

    @Before
    public void setUp() {
        server = TestPlatform.start();
    }

    /**
     * Completes a future from the JSON callback and waits at most 10 seconds, so a callback that
     * never fires ends in a TimeoutException instead of a hang.
     */
    private static JSONObject await(java.util.function.Consumer<HttpRequestTask.JSONObjectCallback> call) throws Exception {
        CompletableFuture<JSONObject> future = new CompletableFuture<>();
        call.accept(future::complete);
        return future.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void guestRegisterGrantInspectRefreshLogout() throws Exception {
        TestPlatform.loginByEmail();
        GuestAccountRegInfo info = new GuestAccountRegInfo();
        info.password = "secret";
        info.app_id = "100001";
        info.source = "0";
        info.app_key = "nfsm-app-key";
        // The password set above is what the grant must repeat; the uid returned here names the
        // guest in the grant calls.
        long uid = await(cb -> AuthService.registerGuest(info, cb)).getLong("uid");
        // The expected value is computed with the app key over the recorded parameters without
        // their header entries, and compared with the Authorization header after "Signature ".
        assertEquals("guest registration is signed with the app key", HttpRequestTask.sign(
                withoutHeaders(server.lastRequest("/oauth/guest/register")), "nfsm-app-key"),
                server.lastRequest("/oauth/guest/register").get("header:Authorization").substring("Signature ".length()));

        // A wrong password comes back as invalid_grant in the response body rather than as a
        // failed call.
        JSONObject wrong = await(cb -> AuthService.grantGuestToken(uid, "other", ResponseType.TOKEN, "100001", cb));
        assertEquals("invalid_grant", wrong.getString("error"));
        JSONObject grant = await(cb -> AuthService.grantGuestToken(uid, "secret", ResponseType.TOKEN, "100001", cb));
        // Guest tokens carry platform 4.
        assertEquals(4, grant.getInt("platform"));

        String access = grant.getString("access_token");
        assertEquals(grant.getString("open_id"), AuthService.inspectTokenSync(access).getString("open_id"));
        // Refreshing gives a token for the same open id and makes the old access token fail
        // inspection with error_token.
        JSONObject refreshed = AuthService.refreshTokenSync(grant.getString("refresh_token"));
        assertEquals(grant.getString("open_id"), refreshed.getString("open_id"));
        assertEquals("error_token", AuthService.inspectTokenSync(access).getString("error"));

        // After logout, the refreshed access token is refused as well.
        AuthService.logoutSync(refreshed.getString("access_token"), refreshed.getString("refresh_token"));
        assertEquals("error_token", AuthService.inspectTokenSync(refreshed.getString("access_token")).getString("error"));
    }

    /**
     * Copies the recorded request and drops the header entries, leaving only the parameters the
     * signature covers.
     */
    private static Map<String, String> withoutHeaders(Map<String, String> request) {
        Map<String, String> params = new java.util.HashMap<>(request);
        params.keySet().removeIf(k -> k.startsWith("header:"));
        return params;
    }

    @Test
    public void appPlatformBindAndTokenExchanges() throws Exception {
        String primary = TestPlatform.loginByEmail().getTokenValue().getAuthToken();
        // The Google exchange yields platform 8, and its token becomes the secondary account bound
        // to the email account's token.
        JSONObject google = AuthService.exchangeGoogleTokenSync("google-token", "100001", "nfsm-app-key");
        assertEquals(8, google.getInt("platform"));
        String secondary = google.getString("access_token");
        assertEquals(0, await(cb -> AuthService.appPlatformBindCreate(primary, secondary, cb)).getInt("result"));
        JSONObject info = await(cb -> AuthService.getAppPlatformBindInfo(primary, cb));
        // The bind info lists the Google account's open id as the first bound account.
        assertEquals(google.getString("open_id"), info.getJSONArray("bound_accounts").getString(0));
        // A token the server does not know is answered with an error_token key instead of bind
        // info.
        assertTrue(await(cb -> AuthService.getAppPlatformBindInfo("revoked", cb)).has("error_token"));
        // The Twitter exchange yields platform 11.
        assertEquals(11, TestPlatform.await(AuthService.exchangeTwitterToken("t", "s", "100001", 0)).getPlatform());
    }

    @Test
    public void billingCommitIsNeverPaidAndEligibilityIsSigned() throws Exception {
        GGLoginSession session = TestPlatform.loginByEmail();
        Purchase purchase = new Purchase("{\"productId\":\"gold\",\"purchaseToken\":\"tok\",\"purchaseState\":0}", "sig");
        // The commit ends in an error response, yet the request still reaches the server with
        // app_role_id 2 taken from the fourth argument.
        CommitResp resp = TestPlatform.await(BillingService.commitGooglePayment(null, purchase, 1, 2, "acc"));
        assertTrue(resp.isError());
        assertEquals("2", server.lastRequest("/billing/google/commit").get("app_role_id"));

        AuthToken token = session.getTokenValue();
        SkuDetails sku = new SkuDetails("{\"productId\":\"gold\",\"price_currency_code\":\"USD\"}");
        GGPayRequest request = new GGPayRequest(new GGPayRequest.ClientPaymentRequest(2, 1, 2, "en", "US", null, 50, false));
        // With a limit of 50, the server reports the payment eligible with a total limit of 50 in
        // USD, the SKU's currency.
        PaymentEligibility eligibility = TestPlatform.await(BillingService.checkPaymentEligibility(token, "US", sku, request, 50));
        assertTrue(eligibility.eligible);
        assertEquals(50, eligibility.totalLimitInLocalCurrency, 0);
        assertEquals("USD", eligibility.localCurrencyCode);
        Map<String, String> sent = server.lastRequest("/billing/google/eligibility");
        String signature = sent.get("header:Authorization").substring("Signature ".length());
        assertEquals(HttpRequestTask.sign(withoutHeaders(sent), "nfsm-app-key"), signature);
        // Changing topup_limit to 5000 changes the signature, so a request altered after signing
        // no longer matches its header.
        Map<String, String> tampered = withoutHeaders(sent);
        tampered.put("topup_limit", "5000");
        assertNotEquals(HttpRequestTask.sign(tampered, "nfsm-app-key"), signature);
    }

    @Test
    public void aRequestWithoutARegionIsSignedAsSent() throws Exception {
        AuthToken token = TestPlatform.loginByEmail().getTokenValue();
        SkuDetails sku = new SkuDetails("{\"productId\":\"gold\",\"price_currency_code\":\"USD\"}");
        // No region is given to the request or the call; user_region is still sent, as an empty
        // string, and the signature covers it.
        GGPayRequest request = new GGPayRequest(new GGPayRequest.ClientPaymentRequest(2, 1, 2, "en", null, null, 50, false));
        TestPlatform.await(BillingService.checkPaymentEligibility(token, null, sku, request, 50));
        Map<String, String> sent = server.lastRequest("/billing/google/eligibility");
        assertEquals("", sent.get("user_region"));
        assertEquals(HttpRequestTask.sign(withoutHeaders(sent), "nfsm-app-key"),
                sent.get("header:Authorization").substring("Signature ".length()));
    }

    @Test
    public void billingEventsComeFromTheCatalogue() throws Exception {
        TestPlatform.loginByEmail();
        server.setCatalogue(new JSONObject("{\"events\":[{\"id\":5,\"region\":\"SG\",\"items\":[\"p1\"]},"
                + "{\"id\":6,\"region\":\"TH\",\"items\":[\"p2\"]}]}"));
        // A mutable copy, because event_id is changed below. Event 5 belongs to SG and p1, yet
        // asking for p2 in TH returns event 6.
        Map<String, String> ask = new java.util.HashMap<>(Map.of("item_ids", "p2", "user_region", "TH", "event_id", "5"));
        assertEquals(6, TestPlatform.await(BillingService.getEventPricing(ask)).getData().getJSONArray("events").getJSONObject(0).getInt("id"));
        assertEquals(6, TestPlatform.await(BillingService.getLessIsMoreEvents(ask)).getData().getJSONArray("events").getJSONObject(0).getInt("id"));
        assertTrue(TestPlatform.await(BillingService.payEventInit(ask)).isSuccessful());
        // Event 9 is not in the catalogue, so cancelling it fails.
        ask.put("event_id", "9");
        assertTrue(TestPlatform.await(BillingService.payEventCancel(ask)).isFailure());
    }

    @Test
    public void appUserAndSocialServices() throws Exception {
        GGLoginSession session = TestPlatform.loginByEmail();
        JSONObject config = AppService.getAppConfigSync("100001", 2, 7);
        // 0x1100 is 4352.
        assertEquals(0x1100, config.getInt("client_type"));
        assertEquals(0, AppService.postFeedbackSync("100001", session.getOpenId(), "hello").getInt("result"));
        assertEquals(session.getOpenId(), UserService.getUserInfoSync().getString("open_id"));
        assertEquals(0, UserService.getPointBalanceSync(session.getTokenValue().getAuthToken()).getInt("point"));
        // Two ids go in and two friend entries come back.
        assertEquals(2, SocialService.getFriendsInfoV2Sync(Arrays.asList("1", "2")).getJSONArray("friends").length());
        // Of the two groups, only id 2 is marked in_app, so the in-app query's first group is 2
        // while the full query returns both.
        server.setCatalogue(new JSONObject("{\"groups\":[{\"id\":1},{\"id\":2,\"in_app\":true}]}"));
        assertEquals(2, SocialService.getFriendGroupsSync().getJSONArray("groups").length());
        assertEquals(2, SocialService.getFriendGroupsInAppSync().getJSONArray("groups").getJSONObject(0).getInt("id"));
        // A path the server does not serve gives null instead of an exception.
        assertNull("a failed request gives null", AppService.getOverlayConfigSync(server.baseUrl() + "/nothing"));
    }
}
