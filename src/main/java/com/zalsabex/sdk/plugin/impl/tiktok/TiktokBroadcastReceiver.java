/*
 * Listens for the TikTok SDK's stay-in-app broadcast and passes it to the plugin registered as
 * "tiktok.share". register creates a receiver and registers it on the given activity for that one
 * action. The share plugin keeps the returned receiver and unregisters it once a result is
 * published.
 */
package com.zalsabex.sdk.plugin.impl.tiktok;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.zalsabex.sdk.exts.ContextExtsKt;
import com.zalsabex.sdk.plugin.GGPluginManager;

/**
 * Broadcast receiver for the Tiktok SDK's "stay in app" action, which completes the pending share.
 */
public class TiktokBroadcastReceiver extends BroadcastReceiver {
    private static final String TARGET_ACTION = "com.aweme.opensdk.action.stay.in.dy";

    public static TiktokBroadcastReceiver register(Activity activity) {
        TiktokBroadcastReceiver receiver = new TiktokBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TARGET_ACTION);
        ContextExtsKt.registerReceiverCompat(activity, receiver, intentFilter, true);
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        TiktokVideoSharePlugin plugin = getPlugin();
        // A null intent or any other action is reported as an error rather than as success.
        if (intent != null && TextUtils.equals(intent.getAction(), TARGET_ACTION)) {
            plugin.handleUserInTiktokResponse();
        } else {
            plugin.handleUnknownBroadcastError();
        }
    }

    /**
     * Looked up on every broadcast by the id that TiktokVideoSharePlugin.getId returns; the cast
     * relies on that id belonging to the share plugin.
     */
    private TiktokVideoSharePlugin getPlugin() {
        GGPluginManager manager = GGPluginManager.getInstance();
        return ((TiktokVideoSharePlugin) manager.getPlugin("tiktok.share"));
    }
}
