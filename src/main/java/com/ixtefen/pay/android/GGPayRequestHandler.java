package com.ixtefen.pay.android;

import android.app.Activity;
import android.content.Context;

import com.zalsabex.sdk.data.Result;
import com.ixtefen.pay.android.data.GGPayment;

import java.io.Serializable;

import bolts.Task;

/**
 * One way to pay: starts a purchase of a product and shows itself with an icon and a name.
 */
public abstract class GGPayRequestHandler implements Serializable {
    private GGPayment.PaymentChannel paymentChannel;

    abstract Task<Result> startPay(Activity activity, GGPayRequest payRequest, String productId);

    abstract void onDestroy();

    public abstract int getImageResId();

    public abstract String getDisplayName(Context context);

    /** The channel this handler pays through, or null; its denominations tell subscriptions apart. */
    public GGPayment.PaymentChannel getPaymentChannel() {
        return paymentChannel;
    }

    public void setPaymentChannel(GGPayment.PaymentChannel paymentChannel) {
        this.paymentChannel = paymentChannel;
    }
}
