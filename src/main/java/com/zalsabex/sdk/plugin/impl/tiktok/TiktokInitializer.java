package com.zalsabex.sdk.plugin.impl.tiktok;

import android.content.Context;
import android.text.TextUtils;

import com.zalsabex.sdk.helper.BBLogger;
import com.zalsabex.sdk.helper.Helper;
import com.bytedance.sdk.open.tiktok.b_2;
import com.bytedance.sdk.open.tiktok.c_2;

public class TiktokInitializer {

    private TiktokInitializer() {}

    /**
     * With an empty secret key nothing is configured and only a warning is logged. The share
     * plugin's error message points back to this key.
     */
    public static void initSDK(Context context) {
        String secretKey = Helper.getTikTokSecretKey(context);
        if (!TextUtils.isEmpty(secretKey)) {
            c_2 config = new c_2(secretKey);
            b_2.a(config);
        } else {
            BBLogger.w("Tiktok Secret Key not found");
        }
    }
}
