/*
 * Runs the Google Play payment code against the platform server from TestPlatform and the billing
 * store in StandInStore. Before each test both are reset, along with the billing data source
 * singleton. Each test starts a pay, restore, product query or purchase update, then waits with
 * TestPlatform.until for the bolts task or server request to settle. It then checks error codes,
 * the fields the server received or what the store still holds. The account id is the MD5 of the
 * login's open id plus the package name, which is how owned purchases are marked as this player's.
 */
package com.ixtefen.pay.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Pair;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.StandInStore;
import com.ixtefen.android.model.Result;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.exception.ErrorException;
import com.ixtefen.pay.android.exception.InternalTaskException;
import com.ixtefen.pay.android.helper.GMSHelper;
import com.ixtefen.pay.android.helper.UILoop;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.TestPlatform;
import com.zalsabex.sdk.helper.Security;
import com.zalsabex.sdk.networking.model.CommitResp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import bolts.Task;
import platform.server.PlatformServer;

/** Google Play payment: buy, restore, product details, purchase updates, connection, Play services state (jobs 1-7). */
@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
    private PlatformServer server;
    private Activity activity;
    private String accountId;

    @Before
    public void setUp() throws Exception {
        server = TestPlatform.start();
        server.setCatalogue(new JSONObject());
        // a new process: the billing data source is made afresh
        ReflectionHelpers.setStaticField(GGBillingDataSource.class, "sInstance", null);
        StandInStore.clear();
        // Only gem100 and vip exist in the store, both priced in USD, so other ids in queries find
        // nothing.
        StandInStore.addProduct(new ProductDetails("{\"productId\":\"gem100\",\"type\":\"inapp\",\"oneTimePurchaseOfferDetails\":{\"priceCurrencyCode\":\"USD\"}}"));
        StandInStore.addProduct(new ProductDetails("{\"productId\":\"vip\",\"type\":\"subs\",\"subscriptionOfferDetails\":[{\"pricingPhases\":[{\"priceCurrencyCode\":\"USD\"}]}]}"));
        GGLoginSession session = TestPlatform.loginByEmail();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Same derivation the owned purchases use for their account field, so passing accountId
        // marks a purchase as this player's.
        accountId = Security.md5(session.getOpenId() + activity.getPackageName());
    }

    private static GGPayRequest request(Integer topupLimit, String priceCode) {
        // topupLimit is sent with the eligibility request, and priceCode goes on the chosen
        // denomination, where it is checked against the product's currency.
        GGPayRequest request = new GGPayRequest(new GGPayRequest.ClientPaymentRequest(1, 5, 42, "en", "SG", null, topupLimit, false));
        GGPayment.Denomination denomination = new GGPayment.Denomination("Gems", "gem100", 100, "", "0.99", false, 0, 0);
        denomination.priceCode = priceCode;
        request.setChosenDenomination(denomination);
        return request;
    }

    private static <T> Task<T> done(Task<T> task) {
        // Blocks until the task completes, so getResult and getError see the final state.
        TestPlatform.until(task::isCompleted);
        return task;
    }

    /** A purchase Play holds for the player (only a test puts one there). */
    private static Purchase owned(String token, String account, String profile) throws Exception {
        // The profile field has the form serverId#roleId; the commit test reads "12#34" back as
        // app_server_id 12 and app_role_id 34.
        Purchase purchase = new Purchase(new JSONObject().put("productId", "gem100").put("purchaseToken", token).put("purchaseState", 0)
                .put("obfuscatedAccountId", account).put("obfuscatedProfileId", profile).toString(), "sig-" + token);
        StandInStore.owned().add(purchase);
        return purchase;
    }

    @Test
    public void buyChecksEligibilityThenIsAnsweredUnpaid() {
        NewGoogleIabPayRequestHandler handler = GGAndroidPaymentPlatform.newGoogleHandler(activity, 5, 42);
        com.zalsabex.sdk.data.Result result = done(GGAndroidPaymentPlatform.startPay(handler, activity, request(50, "USD"), "gem100")).getResult();
        // The purchase itself ends as a user cancel; the point is that the eligibility request
        // went out first, with the item and the limit.
        assertEquals(GGErrorCode.PAYMENT_USER_CANCELLED, result.errorCode);
        assertEquals("gem100", server.lastRequest("/billing/google/eligibility").get("item_id"));
        assertEquals("50", server.lastRequest("/billing/google/eligibility").get("topup_limit"));
    }

    @Test
    public void handlerWithoutIdsGetsItsResult() {
        // Null ids must still produce a result rather than hang or throw.
        NewGoogleIabPayRequestHandler handler = GGAndroidPaymentPlatform.newGoogleHandler(activity, null, null);
        Task<com.zalsabex.sdk.data.Result> pay = GGAndroidPaymentPlatform.startPay(handler, activity, request(null, ""), "gem100");
        assertEquals(GGErrorCode.PAYMENT_USER_CANCELLED, done(pay).getResult().errorCode);
    }

    private NewGoogleIabPayRequestHandler handler() {
        return GGAndroidPaymentPlatform.newGoogleHandler(activity, 5, 42);
    }

    @Test
    public void refusedEligibilityEndsThePurchase() throws Exception {
        // a handler takes one product (an unmatched one stays "in processing"): one handler per attempt
        Task<com.zalsabex.sdk.data.Result> limited = done(handler().startPay(activity, request(0, "USD"), "gem100"));
        // A top-up limit of 0 is refused at eligibility, and the code arrives as a task error, not
        // a result.
        assertEquals(GGErrorCode.GOP_TOPUP_EXCEEDED, ((InternalTaskException.GGErrorCodeException) limited.getError()).errorCode);
        // Banning USD in the catalogue makes the next buy of a USD item fail with the
        // restricted-currency code.
        server.setCatalogue(new JSONObject().put("banned_currencies", new JSONArray().put("USD")));
        Task<com.zalsabex.sdk.data.Result> banned = done(handler().startPay(activity, request(50, "USD"), "gem100"));
        assertEquals(GGErrorCode.GOP_RESTRICTED_CURRENCY, ((InternalTaskException.GGErrorCodeException) banned.getError()).errorCode);
        // EUR does not match the product's USD currency, so the purchase is rejected with a
        // currency message.
        Task<com.zalsabex.sdk.data.Result> wrongCurrency = done(handler().startPay(activity, request(50, "EUR"), "gem100"));
        assertTrue(wrongCurrency.getError().getMessage().startsWith("Invalid purchase, detect incorrect currency"));
        // An empty product id is rejected with a plain message.
        Task<com.zalsabex.sdk.data.Result> noProduct = done(handler().startPay(activity, request(50, "USD"), ""));
        assertEquals("invalid productId", noProduct.getError().getMessage());
    }

    @Test
    public void cancelReachesEveryWaitingHandler() {
        // Both handlers wait at once, and each must get the cancel, not only the newest one.
        Task<com.zalsabex.sdk.data.Result> first = handler().startPay(activity, request(50, "USD"), "gem100");
        Task<com.zalsabex.sdk.data.Result> second = GGAndroidPaymentPlatform.newGoogleHandler(activity, 6, 43).startPay(activity, request(50, "USD"), "gem100");
        assertEquals(GGErrorCode.PAYMENT_USER_CANCELLED, done(first).getResult().errorCode);
        assertEquals(GGErrorCode.PAYMENT_USER_CANCELLED, done(second).getResult().errorCode);
    }

    @Test
    public void restoreCommitsMatchingPurchasesAndConsumesNoneUnverified() throws Exception {
        Purchase mine = owned("t1", accountId, "5#42");
        // Marked with another account's hash, so restore skips it.
        owned("t2", Security.md5("someone else" + activity.getPackageName()), "5#42");
        // Still this player's purchase despite the literal null ids, because the account field
        // matches.
        Purchase noIds = owned("t3", accountId, "null#null");
        NewGoogleIabPayRequestHandler handler = GGAndroidPaymentPlatform.newGoogleHandler(activity, null, null);
        List<Pair<Purchase, CommitResp>> restored = done(GGAndroidPaymentPlatform.consumeAll(handler)).getResult();
        assertEquals("another account's purchase is skipped", 2, restored.size());
        for (Pair<Purchase, CommitResp> pair : restored) {
            assertTrue(pair.first == mine || pair.first == noIds);
            assertTrue("the server could not verify it", pair.second.isError());
        }
        // Every commit came back with an error, so all three purchases stay owned, including the
        // skipped one.
        assertEquals("nothing is consumed before a commit without error", 3, StandInStore.owned().size());
    }

    @Test
    public void purchaseUpdatesCommitWithTheProfileIds() throws Exception {
        GGBillingDataSource source = GGBillingDataSource.getInstance(activity.getApplication());
        // The update is only handled once setup has reported a result.
        TestPlatform.until(() -> source.getBillingSetupComplete().getValue() != null);
        Purchase paid = owned("t9", accountId, "12#34");
        source.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(paid));
        // The commit runs asynchronously, so this waits for the commit of t9 itself, not an
        // earlier one.
        TestPlatform.until(() -> server.lastRequest("/billing/google/commit") != null
                && server.lastRequest("/billing/google/commit").get("purchase_data").contains("t9"));
        assertEquals("12", server.lastRequest("/billing/google/commit").get("app_server_id"));
        assertEquals("34", server.lastRequest("/billing/google/commit").get("app_role_id"));
    }

    @Test
    public void skuQueryListsInAppThenSubscriptions() {
        NewGoogleIabPayRequestHandler handler = GGAndroidPaymentPlatform.newGoogleHandler(activity, 5, 42);
        // "unknown" is not in the store, so two details come back: in-app first, then
        // subscriptions.
        List<SkuDetails> details = done(GGAndroidPaymentPlatform.querySkuDetails(handler,
                Arrays.asList("gem100", "unknown"), Collections.singletonList("vip"))).getResult();
        assertEquals(2, details.size());
        assertEquals("gem100", details.get(0).getSku());
        assertEquals("vip", details.get(1).getSku());
    }

    @Test
    public void connectionRetriesAfterADisconnect() {
        GGBillingDataSource source = GGBillingDataSource.getInstance(activity.getApplication());
        ShadowLooper.idleMainLooper();
        assertEquals(0, source.getBillingSetupComplete().getValue().getResponseCode());
        // A disconnect sets the setup result to -1, and purchase queries are refused until it
        // reconnects.
        source.onBillingServiceDisconnected();
        assertEquals(-1, source.getBillingSetupComplete().getValue().getResponseCode());
        assertFalse("gated while disconnected", source.queryPurchasesAsync("inapp", (r, l) -> { }));
        // At 999 ms no reconnect has happened yet; one more millisecond reaches the 1-second retry
        // delay and setup succeeds again.
        ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
        assertEquals(-1, source.getBillingSetupComplete().getValue().getResponseCode());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals("reconnected after 1 s", 0, source.getBillingSetupComplete().getValue().getResponseCode());
    }

    @Test
    public void playServicesStateAndHelpers() throws Exception {
        // With a null argument the state here is a success with no exception.
        Result<Void> state = GMSHelper.getCurrentGooglePlayServiceState(null);
        assertNull(state.getException());
        assertEquals(GGErrorCode.SUCCESS, state.getErrorCode());
        GMSHelper.printGMSAvailabilityResult(state);

        // The message is the code, a colon, then the given text.
        assertEquals("5:fail", new ErrorException("fail", 5).getMessage());
        boolean[] ran = {false, false};
        Runnable later = () -> ran[1] = true;
        UILoop.enqueue(() -> ran[0] = true);
        UILoop.getInstance().delayPost(later, 100);
        // Cancelled before its 100 ms delay, so only the enqueued runnable runs when the looper
        // advances 200 ms.
        UILoop.getInstance().cancelPost(later);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(ran[0]);
        assertFalse(ran[1]);
    }
}
