package com.ixtefen.pay.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.data.Result;
import com.zalsabex.sdk.networking.model.CommitResp;
import com.ixtefen.pay.android.helper.Utils;

import java.util.List;

import bolts.Task;

/**
 * The game's entry to Google Play payments (a handler per game role: buy, restore, product
 * details) and to the answer of the Garena payment screen (request code 4658).
 */
public final class GGAndroidPaymentPlatform {
    private static GGPlatform.Callback<Result> garenaPayCallback;

    private GGAndroidPaymentPlatform() {
    }

    /** A Google Play handler; server and role ids may be null. Released by onDestroy or with its FragmentActivity. */
    public static NewGoogleIabPayRequestHandler newGoogleHandler(Context context, Integer serverId, Integer roleId) {
        return new NewGoogleIabPayRequestHandler(context, serverId, roleId);
    }

    public static Task<Result> startPay(GGPayRequestHandler handler, Activity activity, GGPayRequest request, String productId) {
        return handler.startPay(activity, request, productId);
    }

    /** Commits, then consumes, the purchases Play holds for the player. */
    public static Task<List<Pair<Purchase, CommitResp>>> consumeAll(NewGoogleIabPayRequestHandler handler) {
        return handler.consumeAll();
    }

    public static Task<List<SkuDetails>> querySkuDetails(NewGoogleIabPayRequestHandler handler, List<String> normal, List<String> subs) {
        return handler.querySkuDetails(normal, subs);
    }

    public static void release(GGPayRequestHandler handler) {
        handler.onDestroy();
    }

    /** Who hears the next answer of the Garena payment screen. */
    public static void setGarenaPayCallback(GGPlatform.Callback<Result> callback) {
        garenaPayCallback = callback;
    }

    /** The Garena payment screen's answer: its extras as a success, no data as a cancel. */
    public static void onActivityResult(Intent data) {
        GGPlatform.Callback<Result> callback = garenaPayCallback;
        garenaPayCallback = null;
        if (callback != null) {
            callback.onPluginResult(data == null
                    ? Result.createErrorResult(null, GGErrorCode.PAYMENT_USER_CANCELLED, "Payment cancelled")
                    : Result.createSuccessResult(null, Utils.convertBundleToMap(data.getExtras())));
        }
    }
}
