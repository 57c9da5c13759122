package com.zalsabex.sdk.plugin;

import android.app.Activity;
import android.content.Intent;

import com.zalsabex.sdk.GGPlatform;
import com.ixtefen.pay.android.GGErrorCode;

/**
 * A platform feature run by id through {@link GGPluginManager}. Its outcome goes to the callback
 * given with the run; an activity result under {@link #getRequestCode()} is handed to
 * {@link #onActivityResult}.
 */
public abstract class GGPlugin<T, R> {
    GGPlatform.Callback<PluginResult> callback;

    public abstract String getId();

    public abstract Integer getRequestCode();

    public abstract boolean onActivityResult(Activity activity, int resultCode, Intent data);

    protected abstract void executeAction(Activity activity, T request);

    protected void publishResult(Activity activity, int status, String message) {
        GGPlatform.Callback<PluginResult> target = callback;
        if (target != null) {
            target.onPluginResult(new PluginResult(getId(), status, message));
        }
    }

    protected void publishResult(Activity activity, int status) {
        publishResult(activity, status, null);
    }

    protected void publishResult(Activity activity, GGErrorCode errorCode) {
        publishResult(activity, errorCode.getCode(), errorCode.getStringValue());
    }
}
