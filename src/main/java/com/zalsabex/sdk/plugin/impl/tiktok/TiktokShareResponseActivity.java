package com.zalsabex.sdk.plugin.impl.tiktok;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalsabex.sdk.plugin.GGPluginManager;
import com.bytedance.sdk.open.tiktok.b_2;
import com.bytedance.sdk.open.tiktok.c.a.a_2;

/**
 * Response activity named in the share request. It passes the SDK's reply intent on to the share
 * plugin.
 */
public class TiktokShareResponseActivity extends Activity
        implements a_2 {

    private com.bytedance.sdk.open.tiktok.a.a_2 tikTokOpenApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tikTokOpenApi = b_2.a(this);
        tikTokOpenApi.a(getIntent(), this);
    }

    @Override
    public void onReq(com.bytedance.sdk.open.tiktok.c.b.a_2 baseReq) {
    }

    @Override
    public void onResp(com.bytedance.sdk.open.tiktok.c.b.b_2 baseResp) {
        // Both callbacks publish through the plugin and then finish, so this activity never stays
        // open after a result.
        TiktokVideoSharePlugin plugin = getPlugin();
        plugin.handleSDKResponse(baseResp);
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
