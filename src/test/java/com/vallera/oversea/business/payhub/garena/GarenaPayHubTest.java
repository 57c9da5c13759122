package com.vallera.oversea.business.payhub.garena;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInStore;
import com.ixtefen.server.PaidPaymentServer;
import com.ixtefen.server.PaymentServer;
import com.ixtefen.sdk.android.login.AccountManager;
import com.ixtefen.sdk.android.login.AccountManagerInternal;
import com.ixtefen.sdk.android.login.LoginHost;
import com.ixtefen.sdk.android.login.ui.LoginProxyActivity;
import com.ixtefen.sdk.android.model.CommonError;
import com.ixtefen.sdk.android.payment.PaymentManager;
import com.vallera.oversea.api.request.CTIGameRequest;
import com.vallera.oversea.business.CTIBaseRestore;
import com.vallera.oversea.business.IGetProduct;
import com.vallera.oversea.business.pay.CTIPayBaseChannel;
import com.vallera.oversea.business.pay.CTIPayModel;
import com.vallera.oversea.comm.GlobalData;
import com.vallera.oversea.newapi.CTIPayNewAPI;
import com.vallera.oversea.newapi.params.BillingFlowParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Drives the Garena channel classes as the pay hub does: loaded by class name, then called. */
@RunWith(RobolectricTestRunner.class)
public class GarenaPayHubTest {
    /**
     * The trailing dot lets a simple class name be appended directly.
     */
    private static final String PACKAGE = "com.vallera.oversea.business.payhub.garena.";
    /**
     * Results are kept in arrival order, and tests compare whole lists, so the order of callbacks
     * matters.
     */
    private final List<String> results = new ArrayList<>();
    private Activity activity;

    @Before
    public void hub() {
        AccountManagerInternal.INSTANCE.setActiveSession(null);
        StandInStore.clear();
        PaymentManager.setTestChannel(false);
        // the game: the SDK started, its account server stand-in on 127.0.0.1, the pay hub initialised
        activity = LoginHost.INSTANCE.start();
        // Initialises the pay API against the application before any channel is loaded.
        CTIPayNewAPI.singleton().init(RuntimeEnvironment.getApplication());
        // The ids are global state shared by the channels. Nulling them makes each test set
        // whatever it needs.
        GlobalData.singleton().serverId = null;
        GlobalData.singleton().roleId = null;
        // Replaces the activity returned by the login host with a plain activity, set up to the
        // resumed state, which all tests pass to the channels.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void catalogue() {
        PaymentServer.clearItems();
    }

    /** The player signs in as a guest (Android starts the login screen, the account server answers). */
    private void signIn() {
        // A one-element array lets the lambda count calls. Sign-in waits until the login callback
        // has fired twice.
        int[] logins = {0};
        new AccountManager(activity).login(4, (result, extra) -> logins[0]++);
        // Robolectric does not launch activities, so the login host is told the proxy login screen
        // was started.
        LoginHost.INSTANCE.launched(activity, LoginProxyActivity.class);
        LoginHost.INSTANCE.waitFor(() -> logins[0] == 2);
    }

    private void await(int count) {
        // Waits until at least count results have arrived; it does not check that no more follow.
        LoginHost.INSTANCE.waitFor(() -> results.size() >= count);
    }

    @Test
    @Config(shadows = PaidPaymentServer.class, instrumentedPackages = "com.ixtefen.server.PaymentServer")
    public void payBuysThroughPaymentManager() throws Exception {
        // A signed-in account is needed before the purchase reaches the store.
        signIn();
        // The product id 1001 matches the one the pay helper passes to the billing flow
        // parameters.
        StandInStore.addProduct(new ProductDetails("{\"productId\":\"1001\",\"type\":\"inapp\",\"oneTimePurchaseOfferDetails\":"
                + "{\"formattedPrice\":\"0.99\",\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"USD\"}}"));
        // Google Play answers the purchase unpaid: the SDK's code goes to the hub
        assertEquals(List.of("3031/" + CommonError.USER_CANCELLED.getCode() + "/"), pay("save", "serverId=1&roleId=2&garena_channelid=5"));
        // the SDK's test channel (chosen by the test) commits without Google Play, to the payment server the test made paid
        PaymentManager.setTestChannel(true);
        // With the test channel on and the paid payment server shadow set by this test's config,
        // the purchase is expected to commit and report error code 0.
        assertEquals(List.of("3030/0/"), pay("bg", "serverId=1&roleId=2&garena_channelid=5&local=en_US"));
    }

    @Test
    public void productInfoAnswersJson() throws Exception {
        // The class is created by name and used only through its interface.
        IGetProduct product = (IGetProduct) load("CTIProductInfo");
        CTIGameRequest request = new CTIGameRequest();
        request.extras = "serverId=1&roleId=2&rebateId=12";
        GlobalData.singleton().serverId = "1";
        GlobalData.singleton().roleId = "2";
        // signed out: the query fails
        product.getProductInfo(activity, request, results::add);
        // Waiting before sign-in makes the first result the signed-out failure.
        await(1);
        signIn();
        // After sign-in, an empty catalogue is expected to give success with an empty product
        // list.
        product.getProductInfo(activity, request, results::add);
        await(2);
        // the app's catalogue: the server lists its items when none are asked for
        PaymentServer.addItem(new JSONObject().put("item_id", "gem_60").put("name", "60 gems").put("price", "1.99")
                .put("micro_price", 1990000).put("original_micro_price", 2990000));
        // With one catalogue item added, the third query should list it.
        product.getProductInfo(activity, request, results::add);
        await(3);
        assertEquals(List.of("{\"ret\":\"-1\",\"msg\":\"getChannelListError\",\"productInfo\":[]}",
                "{\"ret\":\"0\",\"msg\":\"succ\",\"productInfo\":[]}"), results.subList(0, 2));
        // item_id is expected under both itemId and id, and the micro prices are read as longs so
        // they compare equal to the Long values.
        JSONObject item = new JSONObject(results.get(2)).getJSONArray("productInfo").getJSONObject(0);
        assertEquals(List.of("gem_60", "gem_60", "60 gems", "1.99", 1990000L, 2990000L), List.of(item.get("itemId"), item.get("id"),
                item.get("name"), item.get("price"), item.getLong("microPrice"), item.getLong("originalMicroPrice")));
    }

    @Test
    public void restoreReportsOwnedPurchases() throws Exception {
        // The restore is created by name and used through its base class.
        CTIBaseRestore restore = (CTIBaseRestore) load("CTIRestore");
        GlobalData.singleton().serverId = "1";
        GlobalData.singleton().roleId = "2";
        // signed out: no inventory
        restore.postProvide(null, (code, info) -> results.add(code + " " + info));
        // Before sign-in the restore is expected to report that there is no inventory.
        await(1);
        signIn();
        // After sign-in with nothing owned, the result is code 0 with an empty list.
        restore.postProvide(null, (code, info) -> results.add(code + " " + info));
        await(2);
        // a purchase of another account fails to commit and is reported by its sku
        StandInStore.addProduct(new ProductDetails("{\"productId\":\"gem_60\",\"type\":\"inapp\"}"));
        StandInStore.owned().add(new Purchase("{\"productId\":\"gem_60\",\"purchaseState\":0,\"purchaseToken\":\"t1\","
                + "\"obfuscatedAccountId\":\"someone-else\"}", ""));
        // A purchase owned by another account is expected to fail to commit and be reported by its
        // sku alone.
        restore.postProvide(null, (code, info) -> results.add(code + " " + info));
        await(3);
        assertEquals(List.of("6 No GoogleInAppPurchaseInventory", "0 []", "0 [{\"sku\":\"gem_60\"}]"), results);
    }

    static Object load(String name) throws Exception {
        // Each channel class needs a public no-argument constructor, because this is how it is
        // created.
        return Class.forName(PACKAGE + name).getDeclaredConstructor().newInstance();
    }

    /** Pays with a freshly loaded channel; returns the messages it sent as "what/msgErrCode/obj". */
    private List<String> pay(String type, String extras) throws Exception {
        // Each call loads a fresh channel, so no state carries over from an earlier payment.
        CTIPayBaseChannel channel = (CTIPayBaseChannel) load("CTIPay");
        List<String> messages = new ArrayList<>();
        // The handler runs on the main looper and records each message as its what code, the
        // "msgErrCode" string from its data, and its obj.
        channel.init(new CTIPayModel(new BillingFlowParams(type, "1001", extras)), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what + "/" + msg.getData().getString("msgErrCode") + "/" + msg.obj);
            }
        });
        channel.pay(activity, new JSONObject());
        // Returns as soon as the first message arrives.
        LoginHost.INSTANCE.waitFor(() -> !messages.isEmpty());
        return messages;
    }

    /**
     * None of the three cases signs in. Each is expected to fail on its extras alone: a gift
     * without a rebate, a non-numeric rebate, and a missing serverId.
     */
    @Test
    public void payTypeGatingAndRequiredIds() throws Exception {
        // without a rebate only "save" and "bg" may buy
        assertEquals(List.of("3031/4013/rebateId is null"), pay("gift", "serverId=1&roleId=2"));
        // a rebateId that is no number counts as none
        assertEquals(List.of("3031/4013/rebateId is null"), pay("gift", "serverId=1&roleId=2&rebateId=x"));
        // serverId and roleId are required
        assertEquals(List.of("3031/3031/Payment failed"), pay("save", "roleId=2"));
    }

    @Test
    public void restoreNeedsIdsAndActivity() throws Exception {
        CTIBaseRestore restore = (CTIBaseRestore) load("CTIRestore");
        // Init with an activity is expected to report 0.
        restore.init(activity, code -> results.add("init " + code));
        // The global ids are still null from setUp, so the restore refuses with the ids message.
        restore.postProvide(null, (code, info) -> results.add(code + " " + info));
        GlobalData.singleton().serverId = "1";
        GlobalData.singleton().roleId = "2";
        // A second activity is built and paused. After that, the restore is expected to report
        // that it has no current activity.
        Robolectric.buildActivity(Activity.class).setup().pause();
        restore.postProvide(null, (code, info) -> results.add(code + " " + info));
        // The purchase list is expected to hold one receipt carrying the channel's own pay-channel
        // name.
        restore.getPurchaseList(activity, receipts -> results.add(receipts.size() + " " + receipts.get(0).payChannel));
        assertEquals(List.of("init 0", "-1 serverId or roleId is null , init must give it value",
                "-1 the current activity is null", "1 os_garena"), results);
    }

    @Test
    public void productInfoNeedsIds() throws Exception {
        IGetProduct product = (IGetProduct) load("CTIProductInfo");
        CTIGameRequest request = new CTIGameRequest();
        request.extras = "serverId=1&roleId=2";
        // The ids in the request extras do not count while the global ids are null. The error
        // arrives at once, before this call returns, since no await is needed.
        product.getProductInfo(activity, request, results::add);
        assertEquals(List.of("serverId or roleId is null , init must give it value"), results);
    }
}
