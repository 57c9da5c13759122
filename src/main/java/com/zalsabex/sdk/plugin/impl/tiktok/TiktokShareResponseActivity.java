/*
 * Activity named as the caller entry of each share request, so the TikTok SDK returns here.
 * onCreate hands the launching intent to the SDK, which calls back onResp for a reply or
 * onErrorIntent for an intent it cannot handle. Both forward to the "tiktok.share" plugin and then
 * finish the activity, while incoming requests are ignored.
 */
package com.zalsabex.sdk.plugin.impl.tiktok;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalsabex.sdk.plugin.GGPluginManager;
import com.bytedance.sdk.open.tiktok.TikTokOpenApiFactory;
import com.bytedance.sdk.open.tiktok.api.TikTokOpenApi;
import com.bytedance.sdk.open.tiktok.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.tiktok.common.model.BaseReq;
import com.bytedance.sdk.open.tiktok.common.model.BaseResp;

public class TiktokShareResponseActivity extends Activity
        implements IApiEventHandler {

    private TikTokOpenApi tikTokOpenApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tikTokOpenApi = TikTokOpenApiFactory.create(this);
        tikTokOpenApi.handleIntent(getIntent(), this);
    }

    /**
     * Requests from TikTok are ignored; only share replies are handled.
     */
    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        TiktokVideoSharePlugin plugin = getPlugin();
        plugin.handleSDKResponse(baseResp);
        // Finishing right after forwarding keeps this activity from staying on screen.
        finish();
    }

    private TiktokVideoSharePlugin getPlugin() {
        GGPluginManager manager = GGPluginManager.getInstance();
        return (TiktokVideoSharePlugin) manager.getPlugin("tiktok.share");
    }

    @Override
    public void onErrorIntent(Intent intent) {
        TiktokVideoSharePlugin plugin = getPlugin();
        plugin.handleSDKError(intent);
        finish();
    }
}
