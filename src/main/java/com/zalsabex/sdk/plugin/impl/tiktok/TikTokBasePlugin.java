/*
 * Base class for TikTok plugins that take a request of type T and publish a PluginResult; it
 * reports request code 0 and returns false for every activity result.
 */
package com.zalsabex.sdk.plugin.impl.tiktok;

import android.app.Activity;
import android.content.Intent;

import com.zalsabex.sdk.plugin.GGPlugin;
import com.zalsabex.sdk.plugin.PluginResult;

public abstract class TikTokBasePlugin<T> extends GGPlugin<T, PluginResult> {

    @Override
    public Integer getRequestCode() {
        return 0;
    }

    @Override
    public boolean onActivityResult(Activity activity, int resultCode, Intent data) {
        return false;
    }
}
