// Stand-in for TikTok's OpenSDK (com.bytedance.sdk.open.tiktok), which no registry serves: keeps the configuration given at init; an API is made only after it.
package com.bytedance.sdk.open.tiktok;

import android.app.Activity;

import com.bytedance.sdk.open.tiktok.api.TikTokOpenApi;

public final class TikTokOpenApiFactory {
    private static TikTokOpenConfig config;

    private TikTokOpenApiFactory() {
    }

    public static boolean init(TikTokOpenConfig openConfig) {
        if (openConfig == null) return false;
        config = openConfig;
        return true;
    }

    /** Null until init was given a configuration. */
    public static TikTokOpenApi create(Activity activity) {
        return config == null ? null : new TikTokOpenApi(activity, config);
    }
}
