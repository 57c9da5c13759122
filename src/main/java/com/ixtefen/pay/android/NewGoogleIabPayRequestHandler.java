/*
 * Runs a Google Play purchase for this payment module through a shared billing data source.
 * startPay waits up to ten seconds for the data source's setup result, looks up the product's
 * details and checks eligibility with the backend, then opens the Play purchase screen; the
 * payment task stays open until processPurchased, complain or onDestroy settles it. connectTcs
 * holds the in-flight connection state, payTcs the in-flight payment, and productId marks the
 * product being bought until a matching purchase clears it. Purchase updates reach this handler
 * only after startPay registers it with the data source. complain, onPurchaseFinished, the failure
 * branch of startPay and onDestroy unregister it.
 */
package com.ixtefen.pay.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.cache.PayCachePreference;
import com.zalsabex.sdk.data.AuthToken;
import com.zalsabex.sdk.data.Result;
import com.zalsabex.sdk.helper.BBLogger;
import com.zalsabex.sdk.helper.Security;
import com.zalsabex.sdk.networking.ResultCode;
import com.zalsabex.sdk.networking.model.BaseResp;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.zalsabex.sdk.networking.model.PaymentEligibility;
import com.zalsabex.sdk.networking.service.BillingService;
import com.ixtefen.msdk.R;
import com.ixtefen.pay.android.data.GGPayment;
import com.ixtefen.pay.android.exception.InternalTaskException;
import com.ixtefen.pay.android.helper.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

/**
 * Google Play in-app billing handler backed by {@link GGBillingDataSource}.
 */
public class NewGoogleIabPayRequestHandler extends GGPayRequestHandler implements LifecycleObserver {


    private static final String TAG = "google-iab";
    private static final long serialVersionUID = 6154860243536974973L;
    /**
     * Number of seconds handed to the timeout task that races the connection in
     * connectWithTimeout.
     */
    private static final int TIMEOUT = 10;
    private final transient Context context;
    private final GGBillingDataSource billingDataSource;

    /**
     * Pending connection result; replaced by a fresh source whenever the previous one has already
     * completed.
     */
    private transient TaskCompletionSource<Boolean> connectTcs;
    /**
     * Non-empty while a purchase is in progress; startPay refuses a new payment until
     * processPurchased matches a purchase and sets it back to null.
     */
    public String productId;
    /**
     * Result of the current payment; left pending after a successful launch until a purchase
     * update, complain or onDestroy completes it.
     */
    private transient TaskCompletionSource<Result> payTcs;
    /**
     * Kept in a field so onDestroy can detach the same instance it registered with observeForever.
     */
    private final Observer<BillingResult> billingSetupObserver;
    private transient LifecycleObserver lifecycleObserver;

    public String openId;

    public final Integer serverId;

    public final Integer roleId;

    /**
     * Builds a handler without server and role ids, so no user info is pushed to the data source
     * at construction.
     */
    NewGoogleIabPayRequestHandler(Context context) {
        this(context, null, null);
    }

    NewGoogleIabPayRequestHandler(Context context, Integer serverId, Integer roleId) {
        this.context = context;
        this.serverId = serverId;
        this.roleId = roleId;
        billingDataSource = GGBillingDataSource.getInstance((Application) context.getApplicationContext());

        // Sends each setup result to this handler: SERVICE_DISCONNECTED goes to
        // onBillingServiceDisconnected, and every other code goes to onBillingSetupFinished, which
        // completes the connection task.
        billingSetupObserver = new Observer<BillingResult>() {
            @Override
            public void onChanged(BillingResult billingResult) {
                if (billingResult == null) return;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                    onBillingServiceDisconnected();
                } else {
                    onBillingSetupFinished(billingResult);
                }
            }
        };
        // observeForever is not tied to any lifecycle, so the observer keeps this handler
        // reachable until onDestroy removes it.
        billingDataSource.getBillingSetupComplete().observeForever(billingSetupObserver);
        addReleaseObserver(context);

        // User info is sent only when both ids are present; with either one null the data source
        // keeps whatever user info it already had.
        if (serverId != null && roleId != null) {
            openId = GGLoginSession.getCurrentSession().getOpenId();

            billingDataSource.updateUserInfo(openId, serverId, roleId);
        }
    }

    /**
     * Automatic release happens only for FragmentActivity contexts; any other context needs an
     * explicit onDestroy call to detach the observers.
     */
    private void addReleaseObserver(Context context) {
        if (!(context instanceof FragmentActivity)) return;
        final FragmentActivity activity = (FragmentActivity) context;
        lifecycleObserver = new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(LifecycleOwner owner) {
                Log.d(TAG, "Activity is destroyed, start to release resource.");
                // The observer removes itself and clears the field before the handler's own
                // cleanup runs, so it fires once per activity.
                activity.getLifecycle().removeObserver(lifecycleObserver);
                lifecycleObserver = null;

                NewGoogleIabPayRequestHandler.this.onDestroy();
            }
        };
        activity.getLifecycle().addObserver(lifecycleObserver);
    }

    /**
     * OK completes the connection with true. BILLING_UNAVAILABLE completes with false, which
     * connectWithTimeout turns into a "Disconnected" failure. Any other code fails the task with
     * the billing debug message.
     */
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "onBillingSetupFinished successfully");
            setConnectionResult(true, null);
        } else if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            Log.d(TAG, billingResult.getDebugMessage());
            setConnectionResult(false, null);
        } else {
            Log.d(TAG, billingResult.getDebugMessage());
            setConnectionResult(false, new Exception(billingResult.getDebugMessage()));
        }
    }


    /**
     * Only logs; connectTcs is left untouched, so a pending connection waits for a later setup
     * result or for the timeout.
     */
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected, reconnecting");
    }

    private Task<Boolean> connectToPlayBillingService() {
        Log.d(TAG, "connectToPlayBillingService");

        // Callers arriving while a connection is still pending share the same task instead of
        // starting another.
        if (connectTcs != null && !connectTcs.getTask().isCompleted()) {
            return connectTcs.getTask();
        }

        connectTcs = new TaskCompletionSource<>();

        // Check the previous connection state, if it is connected, reuse the result
        BillingResult lastResult = billingDataSource.getBillingSetupComplete().getValue();
        // When the data source's latest setup result is OK, the task completes at once. Otherwise
        // it stays pending until the setup observer calls setConnectionResult.
        if (lastResult != null && lastResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            connectTcs.setResult(true);
        }

        return connectTcs.getTask();
    }

    /**
     * setResult and setError may be called only once per source, so a completed or missing source
     * is replaced first. This way a late setup result never hits an already finished task.
     */
    private void setConnectionResult(boolean connected, Exception error) {
        if (connectTcs == null || connectTcs.getTask().isCompleted()) {
            connectTcs = new TaskCompletionSource<>();
        }
        if (error != null) {
            connectTcs.setError(error);
        } else {
            connectTcs.setResult(connected);
        }
    }

    @Override
    Task<Result> startPay(final Activity activity, final GGPayRequest payRequest, final String productId) {
        // A second call during a pending payment returns the same task, so the caller gets one
        // result for both calls.
        if (payTcs != null && !payTcs.getTask().isCompleted()) {
            return payTcs.getTask();
        }
        payTcs = new TaskCompletionSource<>();

        // productId is cleared only when processPurchased finds a matching purchase, so an
        // unmatched earlier purchase blocks new payments here.
        if (!TextUtils.isEmpty(this.productId)) {
            payTcs.setError(new Exception("Processing another product."));
            return payTcs.getTask();
        }

        // The listener is registered before the flow starts, so a purchase update arriving during
        // the flow can reach this handler, also one built without server and role ids.
        openId = GGLoginSession.getCurrentSession().getOpenId();
        // Register listener before entering the billing flow.
        billingDataSource.registerOnPurchaseUpdatedListener(openId, context.getPackageName(),
                serverId, roleId, NewGoogleIabPayRequestHandler.this);

        // Stored before the connection starts so processPurchased can match the incoming
        // purchase's first sku against it.
        this.productId = productId;

        /*
         * If the connection fails due to timeout, in this case, we are either not able to connect to
         * google play service, or the service is very slow. In either case, the purchase should
         * return failure immediately.
         */
        return connectWithTimeout()
                .onSuccessTask(new Continuation<Boolean, Task<Boolean>>() {
                    @Override
                    public Task<Boolean> then(Task<Boolean> task) {
                        // Runs on the UI thread because launching the billing flow needs the
                        // activity.
                        return launchBillingFlow(activity, productId, payRequest);
                    }
                }, Task.UI_THREAD_EXECUTOR)
                .continueWithTask(new Continuation<Boolean, Task<Result>>() {
                    @Override
                    public Task<Result> then(Task<Boolean> task) {
                        // Covers a failed or cancelled connection or launch, and a launch that
                        // returned false. Any of these ends the payment and unregisters the
                        // purchase listener registered above.
                        if (task.isFaulted() || task.isCancelled() || !task.getResult()) {
                            payTcs.trySetError(task.getError());
                            billingDataSource.unregisterOnPurchaseUpdatedListener(
                                    openId, context.getPackageName(), serverId, roleId);
                        }
                        // After a successful launch this task is still pending; the purchase
                        // update settles it later.
                        return payTcs.getTask();
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Chains the product lookup, the currency check, the session check and the backend eligibility
     * check before opening the Play purchase screen. Any exception thrown along the chain faults
     * the returned task, and startPay then fails the payment.
     */
    private Task<Boolean> launchBillingFlow(final Activity activity, final String productId,
                                            final GGPayRequest purchase) {
        Log.d(TAG, "launchBillingFlow, productId = " + productId);

        if (TextUtils.isEmpty(productId)) {
            TaskCompletionSource tcs = new TaskCompletionSource<>();
            tcs.setError(new IllegalArgumentException("invalid productId"));
            return tcs.getTask();
        }

        // "9999" is mapped to Google's static test product
        String realProductId = productId;
        // Example: productId "9999" looks up and buys "android.test.purchased"; any other id is
        // used unchanged.
        if (productId.equals("9999")) {
            realProductId = "android.test.purchased";
        }
        final String realId = realProductId;
        final String region = purchase.getClientPaymentRequest().getRegion();
        final Integer topupLimit = purchase.getClientPaymentRequest().getTopupLimit();
        final String priceCode = purchase.getChosenDenomination().priceCode;

        return getSkuDetailsById(realId).onSuccessTask(task -> {
            SkuDetails skuDetails = task.getResult();

            // An empty priceCode skips this check. With priceCode "USD" and a product priced in
            // "EUR", the purchase is rejected before the backend is contacted.
            if (!TextUtils.isEmpty(priceCode) &&
                    !TextUtils.equals(skuDetails.getPriceCurrencyCode(), priceCode)) {
                throw new IllegalArgumentException(
                        "Invalid purchase, detect incorrect currency ");
            }

            GGLoginSession session = GGLoginSession.getCurrentSession();
            if (session == null) {
                throw InternalTaskException.invalidToken();
            }
            AuthToken token = session.getTokenValue();
            // Both a missing token and a token lacking any field count as an invalid token.
            if (token == null || !token.hasAllFields()) {
                throw InternalTaskException.invalidToken();
            }
            return BillingService.checkPaymentEligibility(token, region, skuDetails, purchase,
                    topupLimit)
                    .onSuccess(task1 -> {
                        PaymentEligibility eligibility = task1.getResult();
                        // A failed eligibility call is mapped to its error code; only a successful
                        // call reaches the eligible check below.
                        if (eligibility.isFailure()) {
                            throw InternalTaskException.withGGErrorCode(
                                    BaseResp.toGGErrorCode(eligibility.getErrorCode()));
                        }

                        BBLogger.i("payment eligibility result {eligible: "
                                + eligibility.eligible + ", code:" + eligibility.getResultCode() +
                                ", reason:" + eligibility.reason + "}");
                        // An ineligible answer whose reason is "local_currency_ban" becomes a
                        // restricted-currency error; every other reason is reported as top-up
                        // exceeded.
                        if (!eligibility.eligible) {
                            if ("local_currency_ban".equals(eligibility.reason)) {
                                throw InternalTaskException.withGGErrorCode(
                                        GGErrorCode.GOP_RESTRICTED_CURRENCY);
                            } else {
                                throw InternalTaskException
                                        .withGGErrorCode(GGErrorCode.GOP_TOPUP_EXCEEDED);
                            }
                        }
                        // Hands the same product details on to the launch step once the user is
                        // eligible.
                        return skuDetails;
                    });
        }).onSuccess(task -> {
            final SkuDetails skuDetails = task.getResult();
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);

            // The account id is the MD5 of openId followed by the package name, and it is saved
            // with the region and currency. Play then carries it back on the purchase as its
            // account id.
            String originalString = GGLoginSession.getCurrentSession().getOpenId()
                    + context.getPackageName();
            String accountId = Security.md5(originalString);
            PayCachePreference.getInstance(context).saveTransactionInfo(accountId, region,
                    skuDetails.getPriceCurrencyCode());

            // With serverId 5 and roleId 42 this gives "5#42". When either is null, string
            // concatenation yields "null#null" or a similar text, which the commit reads as 0.
            String profileId = serverId + "#" + roleId;
            // The unhashed key is logged only in the TEST environment.
            if (SDKConstants.getEnvironment() == SDKConstants.GGEnvironment.TEST) {
                Log.d(TAG, "Original key: " + originalString
                        + ", Account ID: " + accountId);
            }
            builder.setObfuscatedAccountId(accountId);
            builder.setObfuscatedProfileId(profileId);
            builder.setIsOfferPersonalized(purchase.getClientPaymentRequest().isOfferPersonalized());

            BillingResult res = billingDataSource.launchBillingFlow(
                    activity, builder.build());

            // A null result or any non-OK code yields false, which startPay treats as a failed
            // payment.
            boolean isOK = res != null && res.getResponseCode() == BillingClient.BillingResponseCode.OK;
            if (isOK) {
                return true;
            } else {
                if (res != null) {
                    Log.w(TAG, "onSkuDetailsResponse, res.getResponseCode() = " +
                            res.getResponseCode());
                }
                return false;
            }
        });
    }


    /**
     * isSubscription picks the product type: true queries SUBS, false queries INAPP. The query
     * then must return exactly one product.
     */
    private Task<SkuDetails> getSkuDetailsById(final String productId) {
        return isSubscription(productId)
                .onSuccessTask(task -> {
                    final TaskCompletionSource<SkuDetails> tcs = new TaskCompletionSource<>();

                    final String type;
                    if (task.isFaulted() || task.isCancelled() || !task.getResult()) {
                        type = BillingClient.SkuType.INAPP;
                    } else {
                        type = BillingClient.SkuType.SUBS;
                    }

                    SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                            .setSkusList(Collections.singletonList(productId))
                            .setType(type)
                            .build();
                    final boolean executed =
                            billingDataSource.querySkuDetailsAsync(skuDetailsParams,
                                    (billingResult, skuDetailsList) -> {
                                        int responseCode = billingResult.getResponseCode();
                                        Log.w(TAG, "querySkuDetailsAsync, responseCode = "
                                                + responseCode + ", skuDetailsList = " +
                                                skuDetailsList);

                                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                                            // Both an empty list and more than one entry fail the
                                            // lookup, so only an unambiguous single product goes
                                            // on to the purchase.
                                            if(skuDetailsList != null &&
                                                    skuDetailsList.size() == 1){
                                                    tcs.setResult(skuDetailsList.get(0));
                                            } else {
                                                Log.e(TAG, billingResult.getDebugMessage());
                                                tcs.setError(new IllegalArgumentException("SkuDetails is" +
                                                        " not found, with Id: " + productId ));

                                            }
                                        } else {
                                            tcs.setError(new IllegalStateException("query skuDetails by " +
                                                    "id failed1"));
                                        }
                                    });
                    // When the data source reports that the query was not run, the task fails here
                    // instead of waiting for a callback.
                    if(!executed){
                        tcs.setError(new IllegalStateException("query skuDetails by id failed2"));
                    }
                    return tcs.getTask();
                });
    }

    /**
     * Settles the current payment from committed purchases. The first pair whose first sku matches
     * productId, or the test sku when productId is "9999", is handled and the method returns. If
     * no pair matches, including an empty list, the payment ends with a general error and an empty
     * message. It reads each purchase's first sku, so each purchase must carry at least one.
     */
    public void processPurchased(List<Pair<Purchase, CommitResp>> purchases) {

        for (Pair<Purchase, CommitResp> purchaseCommitrespPair : purchases) {
            Purchase purchase = purchaseCommitrespPair.first;
            CommitResp resp = purchaseCommitrespPair.second;

            ArrayList<String> skusInPurchase = purchase.getSkus();

            boolean foundTarget = skusInPurchase.get(0).equals(
                    productId);
            boolean isRestored = "android.test.purchased".equals(skusInPurchase.get(0)) &&
                    "9999".equals(productId);
            if (!foundTarget && !isRestored) {
                continue;
            }

            // Cleared before settling, so a new startPay is accepted after this purchase, whatever
            // its outcome.
            productId = null;
            // Backend codes are checked before the purchase state: subscription binding, then
            // pending transaction, then a missing or erroneous commit response. Only a clean
            // response falls through to the Play purchase state.
            if (resp != null && ResultCode.ERR_SUBS_BINDING.getCode()
                    == resp.getResultCode()) {
                complain(resp.getMessage(),
                        GGErrorCode.PAYMENT_ERROR_SUBSCRIPTION_BINDING);
            } else if (resp != null &&
                    ResultCode.PENDING_TRANSACTION.getCode() ==
                            resp.getResultCode()) {
                complain(resp.getMessage(),
                        GGErrorCode.PAYMENT_ERROR_PENDING_TRANSACTION);
            } else if (resp == null || resp.isError()) {
                complain(resp!=null? resp.getMessage() :
                                "Failed to commit",
                        GGErrorCode.PAYMENT_GENERAL_ERROR);
            } else {
                // A clean commit still fails unless Play reports PURCHASED; PENDING gets its own
                // error code, and any other state is a general error.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    complain("Pending transaction",
                            GGErrorCode.PAYMENT_ERROR_PENDING_TRANSACTION);
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    onPurchaseFinished(purchase, resp);
                } else {
                    complain("Purchase state is incorrect.",
                            GGErrorCode.PAYMENT_GENERAL_ERROR);
                }
            }
            return;
        }

        complain("", GGErrorCode.PAYMENT_GENERAL_ERROR);
    }

    /**
     * Packs the commit response and purchase fields into a bundle, converts it to a map for a
     * success Result, and unregisters the listener.
     */
    private void onPurchaseFinished(Purchase purchase, CommitResp resp) {
        Intent intent = new Intent();
        intent.putExtra("app_point_amount", resp.getAppPointAmount());
        String currentCommitTxnId = resp.getCurrentCommitTxnId();
        // Prefers the backend's commit transaction id; when that is empty, the Play order id is
        // used instead.
        if (TextUtils.isEmpty(currentCommitTxnId)) {
            intent.putExtra("txn_id", purchase.getOrderId());
        } else {
            intent.putExtra("txn_id", currentCommitTxnId);
        }
        intent.putExtra("item_name", resp.getItemName());
        intent.putExtra("rebate_card_id", resp.getRebateCardId());
        intent.putExtra("remaining_days", resp.getRemainingDays());
        intent.putExtra("quantity", purchase.getQuantity());
        // trySetResult leaves an already settled payment unchanged. With no payment ever started,
        // nothing is set or unregistered.
        if (payTcs != null) {
            payTcs.trySetResult(Result.createSuccessResult(null,
                    Utils.convertBundleToMap(intent.getExtras())));

            billingDataSource.unregisterOnPurchaseUpdatedListener(
                    openId, context.getPackageName(), serverId, roleId);
        }
    }

    /**
     * Test ids are never subscriptions. Next, the payment channel's denomination for the id
     * decides. Only when neither answers is a SUBS query sent, and the product counts as a
     * subscription if the returned list contains the id.
     */
    private Task<Boolean> isSubscription(final String productId) {
        GGPayment.PaymentChannel channel = getPaymentChannel();
        //test sku
        if ("9999".equals(productId) || "android.test.purchased".equals(productId)) {
            return Task.forResult(false);
        }

        if (channel != null) {
            GGPayment.Denomination denomination = channel.getDenomination(productId);
            if (denomination != null) {
                return Task.forResult(denomination.isSubscription());
            }
        }

        return querySkuDetails(
                BillingClient.SkuType.SUBS, Collections.singletonList(productId))
                .continueWith(new Continuation<List<SkuDetails>, Boolean>() {
                    @Override
                    public Boolean then(Task<List<SkuDetails>> task) {
                        // A failed, cancelled or null query counts as not a subscription, so the
                        // product is then looked up as in-app.
                        if (!task.isFaulted() && !task.isCancelled()
                                && task.getResult() != null) {

                            for (SkuDetails skuDetails : task.getResult()) {
                                if (productId.equals(skuDetails.getSku())) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    }
                });
    }

    /**
     * Ends the payment with an error Result rather than a faulted task, so callers read the error
     * code from the result. A payment that is already complete keeps its first outcome; the call
     * only logs the wrong state.
     */
    public void complain(String messages, GGErrorCode errorCode) {
        if (payTcs != null) {
            if (payTcs.getTask().isCompleted()) {
                Log.w(TAG, "Wrong state.");
            }
            payTcs.trySetResult(Result.createErrorResult(null, errorCode, messages));

            billingDataSource.unregisterOnPurchaseUpdatedListener(openId,
                    context.getPackageName(), serverId, roleId);
        }
    }

    /**
     * Waits for a working connection and then asks the data source for the current purchases with
     * their commit responses; a connection failure or timeout faults the task.
     */
    Task<List<Pair<Purchase, CommitResp>>> consumeAll() {
        return connectWithTimeout()
                .onSuccessTask(new Continuation<Boolean, Task<List<Pair<Purchase, CommitResp>>>>() {
                    @Override
                    public Task<List<Pair<Purchase, CommitResp>>> then(Task<Boolean> task) throws Exception {
                        return billingDataSource.queryPurchasesAsync();
                    }
                });
    }


    /**
     * Runs the in-app and subscription lookups side by side after connecting and merges them.
     * Example: 2 in-app and 1 subscription result give a list of 3, but if either lookup yields
     * null the whole result is null.
     */
    Task<List<SkuDetails>> querySkuDetails(final List<String> normalIdList,
                                           final List<String> subIdList) {
        return connectWithTimeout()
                .onSuccessTask(new Continuation<Boolean, Task<List<SkuDetails>>>() {
                    @Override
                    public Task<List<SkuDetails>> then(Task<Boolean> task) {
                        List<Task<List<SkuDetails>>> tasks = Arrays.asList(
                                querySkuDetails(BillingClient.SkuType.INAPP, normalIdList),
                                querySkuDetails(BillingClient.SkuType.SUBS, subIdList));
                        return Task.whenAllResult(tasks).continueWith(new Continuation<List<List<SkuDetails>>, List<SkuDetails>>() {
                            @Override
                            public List<SkuDetails> then(Task<List<List<SkuDetails>>> task) {
                                if (task.isFaulted() || task.isCancelled() || task.getResult() == null) {
                                    return null;
                                }

                                List<List<SkuDetails>> all = task.getResult();
                                List<SkuDetails> result = new ArrayList<>();
                                for (List<SkuDetails> skuDetailsList : all) {
                                    // One null list, meaning that lookup failed, makes the whole
                                    // combined result null rather than a partial list.
                                    if (skuDetailsList == null) return null;
                                    result.addAll(skuDetailsList);
                                }

                                return result;
                            }
                        });
                    }
                });
    }

    /**
     * Never faults: a non-OK response or a query that was not run completes with null, which the
     * caller treats as failure.
     */
    private Task<List<SkuDetails>> querySkuDetails(@BillingClient.SkuType String type,
                                                   final List<String> idList) {

        TaskCompletionSource tcs = new TaskCompletionSource<>();

        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(idList)
                .setType(type)
                .build();

        final boolean executed =
                billingDataSource.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            tcs.setResult(skuDetailsList);
                        } else {
                            Log.e(TAG, billingResult.getDebugMessage());
                            tcs.setResult(null);
                        }
                    }
                });
        // The completion check avoids setting the result twice when the listener has already run
        // before the query call returned.
        if(!executed && !tcs.getTask().isCompleted()){
            tcs.setResult(null);
        }
        return tcs.getTask();
    }

    /**
     * Races the connection against a ten-second timeout task and inspects whichever finishes
     * first. A fault is rethrown, a cancellation becomes CancellationException, and a false result
     * becomes a "Disconnected" exception, so callers can use onSuccessTask and proceed only when
     * connected.
     */
    private Task<Boolean> connectWithTimeout() {
        final CancellationTokenSource timeoutCts = new CancellationTokenSource();
        return Task.whenAnyResult(Arrays.asList(
                Utils.newTimeoutTask(TIMEOUT, TimeUnit.SECONDS, timeoutCts),
                connectToPlayBillingService()))
                .continueWith(new Continuation<Task<Boolean>, Boolean>() {
                    @Override
                    public Boolean then(Task<Task<Boolean>> task) throws Exception {
                        // The timeout token is cancelled as soon as either task finishes,
                        // whichever one won.
                        timeoutCts.cancel();

                        Task connectTask = task.getResult();

                        if (connectTask.isFaulted()) {
                            Log.d(TAG,
                                    "Failed to build connection: " + connectTask.getError());
                            throw connectTask.getError();
                        }
                        if (connectTask.isCancelled()) {
                            Log.d(TAG, "Cancelled");
                            throw new CancellationException();
                        }

                        boolean connected = (boolean) connectTask.getResult();

                        if (!connected) {
                            throw new Exception("Disconnected");
                        }
                        return true;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Cancels the pending connection and payment, unregisters the purchase listener and detaches
     * the setup observer. trySetCancelled leaves tasks that already completed unchanged.
     */
    @Override
    void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (connectTcs != null) {
            connectTcs.trySetCancelled();
        }
        if (payTcs != null) {
            payTcs.trySetCancelled();

            billingDataSource.unregisterOnPurchaseUpdatedListener(openId,
                    context.getPackageName(), serverId, roleId);
        }

        // Required because the observer was added with observeForever and would otherwise keep
        // this handler alive.
        billingDataSource.getBillingSetupComplete().removeObserver(billingSetupObserver);
    }

    @Override
    public int getImageResId() {
        return R.drawable.msdk_googleplay_icon;
    }

    /**
     * Reads the label through the context passed in rather than the one stored at construction.
     */
    @Override
    public String getDisplayName(Context context) {
        return context.getResources().getString(R.string.text_google_in_app_purchases);
    }
}
