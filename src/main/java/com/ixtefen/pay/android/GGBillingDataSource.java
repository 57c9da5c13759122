/*
 * Wraps a single Play Billing Library client, shared through getInstance, that keeps itself
 * connected and allows billing calls only after a successful setup. Purchases from
 * onPurchasesUpdated or queryPurchasesAsync go through processPurchases. That step skips cached
 * purchases, checks each one against the current login session and commits it to the server
 * through BillingService. It then consumes the purchase, or acknowledges it if its product is a
 * subscription. Results and errors go to every NewGoogleIabPayRequestHandler registered under a
 * client, app, server and role key. Bolts tasks chain these asynchronous steps, and
 * TaskCompletionSource turns each listener-style billing call into a task.
 */
package com.ixtefen.pay.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.LifecycleObserver;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.cache.PayCachePreference;
import com.zalsabex.sdk.cache.PendingPayCachePreference;
import com.zalsabex.sdk.helper.BBLogger;
import com.zalsabex.sdk.networking.ResultCode;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.zalsabex.sdk.networking.service.BillingService;
import com.ixtefen.pay.android.data.UserInfoRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as both the connection listener and the purchase listener of its own BillingClient, so
 * setup, disconnect and purchase callbacks all arrive on this object.
 */
public class GGBillingDataSource
        implements LifecycleObserver,
        BillingClientStateListener,
        PurchasesUpdatedListener,
        Serializable
{

    private static final String TAG = "Garena MSDK:" + GGBillingDataSource.class.getSimpleName();
    /**
     * Set once by getInstance; volatile so the double-checked lock in getInstance sees a fully
     * built instance.
     */
    private static volatile GGBillingDataSource sInstance = null;

    /**
     * Holds the last setup outcome and stays null until the first setup callback. Each gated call
     * below goes ahead only when this holds a result with code 0, the library's OK code. Calls
     * made before setup or after a disconnect are therefore refused.
     */
    private final MutableLiveData<BillingResult> billingSetupComplete = new MutableLiveData<>(
            null);

    private final BillingClient       billingClient;
    /**
     * Bound to the main looper, so each delayed reconnect attempt is started from the main thread.
     */
    private static final Handler handler                                  = new Handler(
            Looper.getMainLooper());
    /**
     * Fallback identity set by updateUserInfo. processPurchase reads it when a purchase carries
     * empty account or profile ids.
     */
    private final UserInfoRecord lastUserInfoRecord = new UserInfoRecord();

    private static final long RECONNECT_TIMER_START_MILLISECONDS          = 1000L;
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS       = 15L * 60L
            * 1000L;
    /**
     * Delay before the next reconnect attempt. It doubles after each scheduled retry and is reset
     * to the start value once setup succeeds.
     */
    private              long reconnectMilliseconds                       =
            RECONNECT_TIMER_START_MILLISECONDS;

    private final Application app;

    /**
     * Subscribers keyed by clientName#applicationId#serverId#roleId. Each key holds at most one
     * handler, and every handler receives each purchase batch and each complaint.
     */
    Map<String,NewGoogleIabPayRequestHandler> userToHandlerMap             = new HashMap<>();

    /**
     * Separates the parts of a handler key and also the server and role ids inside a purchase's
     * profile id.
     */
    public final static String DELIMITER = "#";
    /**
     * The listener and enablePendingPurchases must be set before build. The connection starts at
     * once, and its outcome lands in billingSetupComplete through onBillingSetupFinished.
     */
    private GGBillingDataSource(Application application) {
        this.app = application;
        this.billingClient = BillingClient.newBuilder(app)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(this);
    }

    /**
     * Only the first call's application is used; later calls return the existing instance and
     * ignore their argument. The outer null check skips the lock once the instance exists. The
     * inner check stops two racing first callers from building two clients.
     */
    public static GGBillingDataSource getInstance(Application application) {
        if (sInstance == null) {
            synchronized (GGBillingDataSource.class) {
                if (sInstance == null) {
                    sInstance = new GGBillingDataSource(application);
                }
            }
        }
        return sInstance;
    }

    /**
     * Exposed as read-only LiveData so observers can follow the connection state without being
     * able to change it.
     */
    public LiveData<BillingResult> getBillingSetupComplete() {
        return billingSetupComplete;
    }

    /**
     * Called when the connection to the billing service has been set up. If the response
     * is not OK, the connection is retried with exponential backoff.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {

        final int responseCode = billingResult.getResponseCode();
        final String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: "+responseCode+" "+debugMessage);
        // Stored before the code check, so a failed setup also closes the gate for the calls
        // below.
        billingSetupComplete.setValue(
                billingResult);

        if (responseCode == 0) {
            // Reset reconnect milliseconds
            reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
        } else {
            // Any non-zero code schedules another startConnection after the current delay, which
            // then doubles.
            retryBillingServiceConnectionWithExponentialBackoff();
        }
    }
    /**
     * Called when the billing service is disconnected. Marks the setup as incomplete
     * and retries the connection.
     */
    @Override
    public void onBillingServiceDisconnected()
    {
        Log.d(TAG, "onBillingServiceDisconnected, retrying");
        // -1: service disconnected
        billingSetupComplete.setValue(
                BillingResult.newBuilder()
                        .setResponseCode(-1)
                        .build());

        // Uses the same growing delay, so repeated disconnects back off just like failed setups.
        retryBillingServiceConnectionWithExponentialBackoff();
    }

    /**
     * Retries the billing service connection with exponential backoff, maxing out at the time specified by RECONNECT_TIMER_MAX_TIME_MILLISECONDS.
     */
    private void retryBillingServiceConnectionWithExponentialBackoff() {
        // The delay used is the value before doubling. Starting from 1000 ms, the attempts wait
        // 1000, 2000, 4000 and so on up to 512000 ms. The next doubling would give 1024000 ms, so
        // the 900000 ms cap (15 minutes) applies from then on.
        handler.postDelayed(
                new Runnable() {
                    @Override public void run()
                    {
                        billingClient.startConnection(
                                GGBillingDataSource.this);
                    }
                },
                reconnectMilliseconds);
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    /**
     * Get information about available SKUs from the library.
     */
    public boolean querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener)
    {
        final BillingResult billingResult =
                billingSetupComplete.getValue();
        // Returns false without calling the client when setup has not succeeded, so the listener
        // is never invoked. querySkuDetails therefore completes its own task when it sees false.
        if (billingResult != null && billingResult.getResponseCode() == 0) {
            billingClient.querySkuDetailsAsync(params, listener);
            return true;
        }
        else {
            Log.e(TAG, "querySkuDetailsAsync: billingSetupIncomplete");
            return false;
        }
    }

    /**
     * Returns null, not a failed BillingResult, when setup is incomplete; isSubscriptionSupported
     * treats null as unsupported.
     */
    public BillingResult isFeatureSupported(String feature){
        final BillingResult billingResult = billingSetupComplete.getValue();
        if(billingResult !=null && billingResult.getResponseCode() == 0) {
            return billingClient.isFeatureSupported(feature );
        }else{
            Log.e(TAG, "isFeatureSupported: billingSetupIncomplete");
        }

        return null;
    }

    /**
     * googleQueryPurchases resolves its task to null when this returns false, because the listener
     * will not run.
     */
    public boolean queryPurchasesAsync(String skuType, PurchasesResponseListener listener){
        final BillingResult billingResult = billingSetupComplete.getValue();

        if (billingResult != null && billingResult.getResponseCode() == 0) {
            billingClient.queryPurchasesAsync(skuType, listener);
            return true;

        }else{
            Log.e(TAG, "queryPurchasesAsync: billingSetupIncomplete");
            return false;
        }
    }

    /**
     * Same gate as the calls above; doConsume relies on the false return to settle its task.
     */
    public boolean consumeAsync(ConsumeParams consumeParams, ConsumeResponseListener listener)
    {
        final BillingResult billingResult = billingSetupComplete.getValue();

        if (billingResult != null && billingResult.getResponseCode() == 0) {
            billingClient.consumeAsync(consumeParams, listener);
            return true;
        }else{
            Log.e(TAG, "consumeAsync: billingSetupIncomplete");
            return false;
        }

    }

    /**
     * doAcknowledge relies on the false return to settle its task, since the listener is not
     * called in that case.
     */
    public boolean acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
    {
        final BillingResult billingResult = billingSetupComplete.getValue();
        if (billingResult != null && billingResult.getResponseCode() == 0) {
            billingClient.acknowledgePurchase(params ,listener);
            return true;
        }else{
            Log.e(TAG, "acknowledgePurchase: billingSetupIncomplete");
            return false;
        }

    }

    /**
     * Launches the purchase flow. Returns null when the billing setup is incomplete.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        final BillingResult billingResult =billingSetupComplete.getValue();
        if (billingResult != null && billingResult.getResponseCode() == 0) {
            return  billingClient.launchBillingFlow(activity, params);
        }else {
            Log.e(TAG, "launchBillingFlow: billingSetupIncomplete");
        }
        return null;
    }

    /**
     * Call the server to commit a purchase token.
     */
    private bolts.Task<CommitResp> doCommit(Purchase boughtPurchase,
            int serverId,
            int roleId,
            String openId
    )
    {
        // The continuation turns a faulted or cancelled commit into a null result. The returned
        // task therefore always completes normally, and processPurchase sees null for any failed
        // commit.
        return BillingService.commitGooglePayment(
                app.getApplicationContext(),
                boughtPurchase,
                serverId,
                roleId,
                openId
        )
                .continueWith(new bolts.Continuation<CommitResp, CommitResp>(){
                       @Override
                       public CommitResp then(bolts.Task<CommitResp> task){
                           return task.isFaulted() || task.isCancelled() ? null : task.getResult();
                       }
                   }
                );
    }

    /**
     * Returns null, so no task is added, when there is no session with an open id or the purchase
     * fails the ownership checks. Otherwise it returns a task yielding the purchase paired with
     * the commit response, which is null if the commit failed.
     */
    private bolts.Task<Pair<Purchase, CommitResp>> processPurchase(Purchase purchase) {
        GGLoginSession session = GGLoginSession.getCurrentSession();
        if (session == null || TextUtils.isEmpty(session.getOpenId())) {
            return null;
        }

        ArrayList<String> productList = purchase.getSkus();
        // Only the first product id of the purchase decides the test handling here and, later, the
        // subscription lookup.
        String productId = productList.get(0);
        int serverId = 0;
        int roleId = 0;

        Context context = app.getApplicationContext();
        // This hash is both the expected account id of a real purchase and the open id sent with
        // the commit.
        String userAccountId = com.zalsabex.sdk.helper.Security.md5(session.getOpenId() + context.getPackageName());

        // Both ids also skip the account and profile checks below, and isSubscription answers
        // false for them without any lookup.
        if ("android.test.purchased".equals(productId) || "9999".equals(productId)) {
            // Test products are committed without server and role ids.
        }
        else {
            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            // A purchase without account identifiers is skipped outright; no commit is attempted.
            if (userAccountId == null || accountIdentifiers == null) {
                return null;
            }
            String obfsAccountId = accountIdentifiers.getObfuscatedAccountId();
            String obfsProfileId = accountIdentifiers.getObfuscatedProfileId();
            if (obfsProfileId == null || obfsAccountId == null) {
                return null;
            }
            Log.i(TAG, obfsAccountId + " "+obfsProfileId);
            // Both ids are present but at least one is empty. Identity then comes from the last
            // updateUserInfo record, and the purchase is skipped unless that record's open id
            // equals the session's.
            if (TextUtils.isEmpty(obfsProfileId) || TextUtils.isEmpty(obfsAccountId)){
                UserInfoRecord.UserInfo userInfo = lastUserInfoRecord.getRecord();
                if (userInfo == null) {
                    BBLogger.i("User info cannot be found. Skip " + purchase.getOrderId());
                    return null;
                }
                String openId = userInfo.openId;
                if (!TextUtils.equals(session.getOpenId(),openId)) {
                    BBLogger.i("User openId doesn't match. Skip " + purchase.getOrderId());
                    return null;
                }
                // Server and role come from the stored record, not from the purchase.
                serverId = userInfo.serverId;
                roleId = userInfo.roleId;
            }else{
                // The purchase is committed only if its account id equals the hash of the session
                // open id plus the package name. A purchase made under another login is skipped.
                if (!userAccountId.equals(obfsAccountId)) {
                    BBLogger.i("User accountId doesn't match with the purchased item. Skip " + purchase.getOrderId());
                    return null;
                }
                // The limit of 2 keeps any further '#' inside the role part. For example, "12#34"
                // gives server id 12 and role id 34. A value without '#', or the "null#null" of a
                // handler built without ids, leaves both ids at 0.
                String[] tokens = obfsProfileId.split(DELIMITER,2);
                // Both parts must match the digit pattern, so "12#x" also leaves both ids at 0,
                // while "-3#5" gives server id -3 and role id 5.
                if (tokens.length == 2 && tokens[0].matches("-?\\d+") && tokens[1].matches("-?\\d+")) {
                    serverId = Integer.parseInt(tokens[0]);
                    roleId = Integer.parseInt(tokens[1]);
                }
            }
        }


        return doCommit(
                purchase,
                serverId,
                roleId,
                userAccountId == null ? "" : userAccountId)
                .continueWithTask(new bolts.Continuation<CommitResp, bolts.Task<Pair<Purchase, CommitResp>>>() {
                    @Override
                    public bolts.Task<Pair<Purchase, CommitResp>> then(bolts.Task<CommitResp> task)
                    {
                        // doCommit's continuation never faults, so getResult yields either a
                        // response or null for a failed commit.
                        final CommitResp commitResp = task.getResult();
                        bolts.Task<Pair<Purchase, CommitResp>> tk;
                        // Default result: the pair comes back unchanged when the purchase is not
                        // both purchased and accepted by the server, which includes the pending
                        // branch below.
                        tk = bolts.Task.forResult(new Pair<>(purchase, commitResp));
                        // 1: purchased
                        boolean isPurchased = purchase.getPurchaseState()
                                == 1;
                        boolean isNormal = commitResp != null && !commitResp.isError();
                        boolean isPending = commitResp != null
                                && ResultCode.PENDING_TRANSACTION.getCode() == commitResp.getResultCode();

                        Log.d(TAG, "after doCommit, isPurchased = "+isPurchased+", isNormal = "+isNormal+", isPending = "+isPending+", rstCode = "+ (commitResp != null?commitResp.getResultCode():"null"));
                        // Only a completed purchase that the server accepted is consumed or
                        // acknowledged. A pending state, a null response or an error response
                        // leaves it untouched by the client.
                        if (isPurchased && isNormal){
                            tk = isSubscription(purchase).continueWithTask(new bolts.Continuation<Boolean, bolts.Task<Boolean>>() {
                                @Override
                                public bolts.Task<Boolean> then(bolts.Task<Boolean> task) {
                                    // A failed or cancelled lookup counts as not a subscription,
                                    // so such a purchase is consumed rather than acknowledged.
                                    boolean isSub = !task.isFaulted() && !task.isCancelled() && task.getResult().booleanValue();
                                    return !isSub ? doConsume(purchase) : doAcknowledge(purchase);
                                }
                            }).continueWithTask(new bolts.Continuation<Boolean, bolts.Task<Pair<Purchase, CommitResp>>>() {
                                @Override
                                public bolts.Task<Pair<Purchase, CommitResp>> then(bolts.Task<Boolean> task) {
                                    // The server commit has already succeeded. This step only
                                    // decides whether the purchase is written to
                                    // PayCachePreference, which processPurchases checks so it can
                                    // skip the purchase next time.
                                    boolean isConsumeOrAckknowledged = !task.isFaulted()
                                            && !task.isCancelled()
                                            && task.isCompleted()
                                            && task.getResult();

                                    if (isConsumeOrAckknowledged &&
                                            !commitResp.isError()){
                                        Log.d(TAG,"no commitResp.isError(), before cache, result code = " + commitResp.getResultCode());
                                        PayCachePreference.cache(context, purchase);
                                    }
                                    return bolts.Task.forResult(new Pair<>(purchase,
                                            commitResp));
                                }
                            });
                        }
                        else if (isPending){

                            PendingPayCachePreference.getInstance(context).updatePendingCommitTime(context, purchase.getPurchaseToken());
                        }

                        return tk;
                    }
                });
    }


    private bolts.Task<Boolean> doConsume(Purchase purchase){

        // Turns the listener callback into a bolts task that resolves to true only for response
        // code 0.
        final bolts.TaskCompletionSource<Boolean> tcs = new bolts.TaskCompletionSource<>();


        boolean succeedOrWillCompletedViaListener  = consumeAsync(ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build(),
                new ConsumeResponseListener()
                {
                    @Override public void onConsumeResponse(BillingResult billingResult,
                            String outToken)
                    {
                        final int responseCode = billingResult.getResponseCode();
                        if (responseCode == 0) {
                            tcs.setResult(
                                    true);
                        }
                        else {
                            Log.w(
                                    TAG,
                                    "Consume response is: "
                                            + billingResult.getDebugMessage());
                            tcs.setResult(
                                    false);
                        }
                    }
                }
        );
        // When the gate refuses, the listener never runs, so the task is completed here with
        // false. The isCompleted check prevents completing it twice, which setResult does not
        // allow.
        if (!succeedOrWillCompletedViaListener) {
            if (!tcs.getTask().isCompleted()) {
                tcs.setResult(false);
            }
        }

        return tcs.getTask();

    }

    private bolts.Task<Boolean> doAcknowledge(Purchase purchase){

        final bolts.TaskCompletionSource<Boolean> tcs = new bolts.TaskCompletionSource<>();

        // Already-acknowledged purchases resolve to true at once, without a call to the client.
        if (purchase.isAcknowledged()) {
            // Acknowledge it if and only if it hasn't been done yet.
            tcs.setResult(true);
            return tcs.getTask();
        }

        boolean succeedOrWillCompletedViaListener  = acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build()
                , new AcknowledgePurchaseResponseListener()
                {

                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                    {
                        final int responseCode = billingResult.getResponseCode();
                        if (responseCode == 0) {
                            tcs.setResult(
                                    true);
                        }
                        else {
                            Log.w(
                                    TAG,
                                    "Acknowledge response is: "
                                            + billingResult.getDebugMessage());
                            tcs.setResult(
                                    false);
                        }
                    }
                });
        // As in doConsume, a refused call resolves to false instead of leaving the task pending.
        if (!succeedOrWillCompletedViaListener) {
            if (!tcs.getTask().isCompleted()) {
                tcs.setResult(false);
            }
        }

        return tcs.getTask();

    }

    /**
     * A null purchase counts as not a subscription; otherwise only the first product id is
     * checked.
     */
    private bolts.Task<Boolean> isSubscription(Purchase purchase){
        if (purchase == null) {
            return bolts.Task.forResult(false);
        }
        else {
            ArrayList<String> productList = purchase.getSkus();

            return isSubscription(productList.get(0));
        }
    }


    /**
     * Asks for "subs" details of just this id and calls it a subscription when a returned entry
     * has the same SKU; an in-app id gets no such entry. The two test ids resolve to false at
     * once, with no query.
     */
    private bolts.Task<Boolean> isSubscription(String productId){
        return !"9999".equals(productId) && !"android.test.purchased".equals(
                productId) ? querySkuDetails(
                "subs",
                Collections.singletonList(
                        productId)
                )
                .continueWith(new bolts.Continuation<List<SkuDetails>, Boolean>() {
                    @Override
                    public Boolean then(bolts.Task task) {
                        boolean isSub = false;
                        // A null list, from a failed query or a refused gate, leaves isSub false.
                        if (!task.isFaulted() && !task.isCancelled() && task.getResult() != null) {
                            Iterator iterator = ((List) task.getResult()).iterator();

                            while (iterator.hasNext()) {
                                SkuDetails skuDetails = (SkuDetails) iterator.next();
                                if (productId.equals(skuDetails.getSku())) {
                                    isSub = true;
                                    break;
                                }
                            }

                        }

                        return isSub;
                    }
                }) : bolts.Task.forResult(false);
    }



    /**
     * Resolves to the library's list on code 0, and to null on any other code or when setup is
     * incomplete.
     */
    private bolts.Task<List<SkuDetails>> querySkuDetails(String skuType, List<String> skuList){
        final bolts.TaskCompletionSource<List<SkuDetails>> tcs = new bolts.TaskCompletionSource<>();

        boolean succeedOrWillCompletedViaListener  = querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                        .setSkusList(skuList)
                        .setType(skuType)
                        .build()
                , new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult responseCode, List<SkuDetails> skuDetailsList) {
                        if (responseCode.getResponseCode() == 0) {
                            tcs.setResult(skuDetailsList);
                        }else{

                            Log.e(TAG, responseCode.getDebugMessage());
                            tcs.setResult(null);
                        }
                    }
                }
        );

        if(!succeedOrWillCompletedViaListener) {
            if(!tcs.getTask().isCompleted())
                tcs.setResult(null);
        }
        return tcs.getTask();
    }


    /**
     * Skips purchases already in PayCachePreference, and pending ones that the pending cache does
     * not ask to commit. The rest go to processPurchase, and a null from it adds no task. An empty
     * or fully filtered input yields an empty list.
     */
    private bolts.Task<List<Pair<Purchase, CommitResp>>> processPurchases(final Collection<Purchase> purchases)
    {



        final ArrayList<bolts.Task<Pair<Purchase, CommitResp>>> tasks = new ArrayList<>();

        Context context = app.getApplicationContext();
        for (Purchase purchase : purchases) {
            if (PayCachePreference.hit(context, purchase)) {
                continue;
            }

            // 2: pending
            boolean isPending = purchase.getPurchaseState()
                    == 2;
            if (isPending){
                // Pending purchases are committed only when the pending cache asks for it.
                if (!PendingPayCachePreference.getInstance(context)
                        .needCommitPending(context, purchase.getPurchaseToken())) {
                    continue;
                }
            }

            bolts.Task<Pair<Purchase, CommitResp>> task = processPurchase(purchase);
            if (task != null) {
                tasks.add(task);
            }
        }

        // whenAll waits for every task. The results keep the order of tasks, with one pair for
        // each purchase that reached the commit step.
        return bolts.Task.whenAll(tasks)
                .continueWith(new bolts.Continuation<Void, List<Pair<Purchase, CommitResp>>>() {
                    @Override
                    public List<Pair<Purchase, CommitResp>> then(bolts.Task<Void> task) {
                        List<Pair<Purchase, CommitResp>> results = new ArrayList<>();
                        for (bolts.Task<Pair<Purchase, CommitResp>> present: tasks){
                            results.add(
                                    present.getResult());
                        }

                        return results;
                    }
                });

    }

    /**
     * Shared by both successful branches of onPurchasesUpdated. A faulted or cancelled task, or a
     * null list, reaches no handler. The continuation returns null because callers use it only for
     * its side effect.
     */
    private bolts.Continuation<List<Pair<Purchase, CommitResp>>, List<Pair<Purchase, CommitResp>>> processPurchased(){
        return new bolts.Continuation<List<Pair<Purchase, CommitResp>>, List<Pair<Purchase, CommitResp>>>() {
            @Override
            public List<Pair<Purchase, CommitResp>> then(bolts.Task<List<Pair<Purchase, CommitResp>>> task)
            {
                if (task.isFaulted() || task.isCancelled()) {
                    return null;
                }
                List<Pair<Purchase, CommitResp>> result = task.getResult();
                if (result != null) {
                    // Iterates over a copy of the entries, so a handler that registers or
                    // unregisters inside processPurchased does not disturb the loop.
                    for (Map.Entry<String,NewGoogleIabPayRequestHandler> item : new ArrayList<>(userToHandlerMap.entrySet())){
                        if (item != null && item.getKey() != null && item.getValue() != null){
                            item.getValue().processPurchased(result);
                        }
                    }
                }
                return null;
            }
        };
    }

    /**
     * Completes with whatever list the library returns, whatever the response code, and with null
     * only when the gate refused the call.
     */
    private bolts.Task<List<Purchase>> googleQueryPurchases(String skuType){
        final bolts.TaskCompletionSource<List<Purchase>> tcs = new bolts.TaskCompletionSource<>();

        boolean succeedOrWillCompletedViaListener  = queryPurchasesAsync(skuType,
                new PurchasesResponseListener()
                {
                    @Override public void onQueryPurchasesResponse(BillingResult billingResult,
                            List<Purchase> purchasesList)
                    {
                        tcs.setResult(
                                purchasesList);
                    }
                });
        if(!succeedOrWillCompletedViaListener) {
            if(!tcs.getTask().isCompleted())
                tcs.setResult(null);
        }
        return tcs.getTask();
    }

    private boolean isSubscriptionSupported(){
        // The string is the library's subscriptions feature type. A null result from an incomplete
        // setup counts as unsupported.
        BillingResult responseCode = isFeatureSupported("subscriptions");
        if(responseCode != null){
            if(responseCode.getResponseCode() == 0)
                return true;
            else {
                Log.w(TAG, "isSubscriptionSupported() error: " + responseCode.getDebugMessage());
            }
        }
        return false;
    }

    /**
     * In-app purchases are always queried, and subscriptions only when supported. A query that
     * returns null adds nothing. The HashSet union drops purchases that compare equal, so the same
     * purchase is not processed twice.
     */
    public bolts.Task<List<Pair<Purchase, CommitResp>>> queryPurchasesAsync()
    {
        Log.d(TAG, "queryPurchasesAsync called");



        final ArrayList<bolts.Task<List<Purchase>>> tasks = new ArrayList<>();
        tasks.add(googleQueryPurchases("inapp"));
        if(isSubscriptionSupported())
            tasks.add(googleQueryPurchases("subs"));

        return bolts.Task.whenAll(tasks)
                .continueWith(new bolts.Continuation<Void, Set<Purchase>>()
                {
                    @Override public Set<Purchase> then(bolts.Task task)
                    {
                        final Set<Purchase> purchaseResult = new HashSet<>();

                        for (bolts.Task<List<Purchase>> present: tasks){
                            //Taking the union of both the results.
                            List<Purchase> task1 = present.getResult();
                            if (task1 != null)
                                purchaseResult.addAll(
                                        task1);
                        }
                        return purchaseResult;
                    }
                })
                .onSuccessTask(new bolts.Continuation<Set<Purchase>, bolts.Task<List<Pair<Purchase, CommitResp>>>>()
                {
                    @Override public bolts.Task<List<Pair<Purchase, CommitResp>>> then(bolts.Task<Set<Purchase>> task)
                    {
                        final Set<Purchase> purchases =task.getResult();
                        return processPurchases(purchases);
                    }
                });
    }

    @Override public void onPurchasesUpdated(BillingResult billingResult,
            List<Purchase> purchases)
    {
        int responseCode = billingResult.getResponseCode();
        Log.i(TAG, "Billing Result: "+ responseCode);
        // Code 0 with a null list ends silently, and no handler is notified.
        if(responseCode == 0){
            if (purchases == null) {
                return;
            }
            // Handlers receive the batch on the UI thread through UI_THREAD_EXECUTOR.
            processPurchases(new HashSet<>(purchases)).continueWith(processPurchased(), bolts.Task.UI_THREAD_EXECUTOR);

        }else if(responseCode == 7){
            // Item already owned
            Log.d(TAG, billingResult.getDebugMessage());
            // Instead of using the reported list, all owned purchases are queried and reprocessed;
            // already cached ones are skipped in processPurchases.
            queryPurchasesAsync().continueWith(processPurchased(), bolts.Task.UI_THREAD_EXECUTOR);
        }else if(responseCode == 1){
            // User cancelled
            Log.i(TAG, billingResult.getDebugMessage());
            complain("User cancelled payment", GGErrorCode.PAYMENT_USER_CANCELLED);

        }
        else {
            Log.i(TAG, billingResult.getDebugMessage());
            // Every other non-zero code maps to the generic GGErrorCode.ERROR.
            complain("Error Recd.", GGErrorCode.ERROR);

        }

    }

    // Callback
    private void complain(String message, GGErrorCode errorCode){
        // Sends the complaint to every registered handler, iterating over a copy of the entries
        // for the same reason as processPurchased.
        for (Map.Entry<String,NewGoogleIabPayRequestHandler> item : new ArrayList<>(userToHandlerMap.entrySet())){
            if (item != null && item.getKey() != null && item.getValue() != null){
                item.getValue().complain(message, errorCode);
            }
        }
    }

    /**
     * processPurchase uses this record only for purchases with empty account or profile ids, and
     * only when its open id matches the current session.
     */
    public void updateUserInfo(String uid, int serverId, int roleId) {
        lastUserInfoRecord.update(uid, serverId, roleId);
    }

    /*
      Pass all the required data while changing handler
    */
    public void registerOnPurchaseUpdatedListener(String clientName, String applicationId, Integer serverId, Integer roleId, NewGoogleIabPayRequestHandler handler){
        // A null serverId or roleId appears as "null" in the key. For example, clientName "c",
        // applicationId "a" and ids null and 7 give "c#a#null#7". Registering the same key again
        // replaces the earlier handler.
        String subscriberInfo = clientName + DELIMITER + applicationId + DELIMITER
                + String.valueOf(serverId) + DELIMITER
                + String.valueOf(roleId);

        userToHandlerMap.remove(subscriberInfo);
        userToHandlerMap.put(subscriberInfo, handler);
        Log.i(TAG, "Google Handler added: " + subscriberInfo);
    }

    /**
     * Must be called with the same four values used at registration, because the key is rebuilt
     * from them. An unknown key changes nothing apart from the log line.
     */
    public void unregisterOnPurchaseUpdatedListener(String clientName, String applicationId, Integer serverId, Integer roleId){
        String subscriberInfo = clientName + DELIMITER + applicationId + DELIMITER
                + String.valueOf(serverId) + DELIMITER
                + String.valueOf(roleId);

        userToHandlerMap.remove(subscriberInfo);
        Log.i(TAG, "Google Handler removed: " + subscriberInfo);
    }

}
