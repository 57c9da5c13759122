package com.vallera.oversea.business.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import org.json.JSONObject;

/**
 * Base of a pay channel. The pay hub loads a channel by class name, hands it the payment model and
 * the handler that takes its result messages (init), then calls pay.
 */
public abstract class CTIPayBaseChannel {
    protected Handler UIHandler;
    protected CTIPayModel mModel;

    public void init(CTIPayModel model, Handler uiHandler) {
        this.mModel = model;
        this.UIHandler = uiHandler;
    }

    /** Whether the hub must place an order on its server before pay. */
    protected boolean needOrder() {
        return true;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public abstract void pay(Activity activity, JSONObject moData);
}
