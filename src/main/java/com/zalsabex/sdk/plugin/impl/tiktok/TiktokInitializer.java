/*
 * Sets up the TikTok open SDK with the secret key that Helper reads for the context. With no key
 * it only logs a warning, and the share plugin then treats a null API from
 * TikTokOpenApiFactory.create as missing configuration.
 */
package com.zalsabex.sdk.plugin.impl.tiktok;

import android.content.Context;
import android.text.TextUtils;

import com.zalsabex.sdk.helper.BBLogger;
import com.zalsabex.sdk.helper.Helper;
import com.bytedance.sdk.open.tiktok.TikTokOpenApiFactory;
import com.bytedance.sdk.open.tiktok.TikTokOpenConfig;

public class TiktokInitializer {

    private TiktokInitializer() {}

    public static void initSDK(Context context) {
        String secretKey = Helper.getTikTokSecretKey(context);
        if (!TextUtils.isEmpty(secretKey)) {
            TikTokOpenConfig config = new TikTokOpenConfig(secretKey);
            TikTokOpenApiFactory.init(config);
        } else {
            BBLogger.w("Tiktok Secret Key not found");
        }
    }
}
