// Stand-in for TikTok's OpenSDK (com.bytedance.sdk.open.tiktok), which no registry serves: a share opens the installed TikTok app with the
// request in the intent's extras (false when no TikTok app is installed); TikTok answers by starting the
// caller's entry activity with an error code, which handleIntent turns into a response.
package com.bytedance.sdk.open.tiktok.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.bytedance.sdk.open.tiktok.TikTokOpenConfig;
import com.bytedance.sdk.open.tiktok.base.ImageObject;
import com.bytedance.sdk.open.tiktok.base.VideoObject;
import com.bytedance.sdk.open.tiktok.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.tiktok.share.Share;

import java.util.ArrayList;

public class TikTokOpenApi {
    public static final String[] TIKTOK_PACKAGES = {"com.zhiliaoapp.musically", "com.ss.android.ugc.trill"};
    public static final String ACTION_SHARE = "com.bytedance.sdk.open.tiktok.action.SHARE";
    public static final String EXTRA_CLIENT_KEY = "tiktok.client_key";
    public static final String EXTRA_CALLER_PACKAGE = "tiktok.caller_package";
    public static final String EXTRA_CALLER_ENTRY = "tiktok.caller_local_entry";
    public static final String EXTRA_FORMAT = "tiktok.share_format";
    public static final String EXTRA_IMAGE_PATHS = "tiktok.image_paths";
    public static final String EXTRA_VIDEO_PATHS = "tiktok.video_paths";
    public static final String EXTRA_ERROR_CODE = "tiktok.error_code";
    public static final String EXTRA_ERROR_MSG = "tiktok.error_msg";

    private final Activity activity;
    private final TikTokOpenConfig config;

    public TikTokOpenApi(Activity activity, TikTokOpenConfig config) {
        this.activity = activity;
        this.config = config;
    }

    /** Hands TikTok's answer to the handler; an intent without one is an error intent. */
    public boolean handleIntent(Intent intent, IApiEventHandler handler) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || !extras.containsKey(EXTRA_ERROR_CODE)) {
            handler.onErrorIntent(intent);
            return false;
        }
        Share.Response response = new Share.Response();
        response.errorCode = extras.getInt(EXTRA_ERROR_CODE);
        response.errorMsg = extras.getString(EXTRA_ERROR_MSG);
        handler.onResp(response);
        return true;
    }

    public boolean share(Share.Request request) {
        String tiktok = installedTikTok();
        if (tiktok == null || request == null || request.mMediaContent == null) return false;
        Intent intent = new Intent(ACTION_SHARE).setPackage(tiktok)
                .putExtra(EXTRA_CLIENT_KEY, config.getClientKey())
                .putExtra(EXTRA_CALLER_PACKAGE, activity.getPackageName())
                .putExtra(EXTRA_CALLER_ENTRY, request.mCallerLocalEntry)
                .putExtra(EXTRA_FORMAT, request.mShareFormat.name());
        Object media = request.mMediaContent.mMediaObject;
        if (media instanceof ImageObject) {
            intent.putStringArrayListExtra(EXTRA_IMAGE_PATHS, new ArrayList<>(((ImageObject) media).mImagePaths));
        } else if (media instanceof VideoObject) {
            intent.putStringArrayListExtra(EXTRA_VIDEO_PATHS, new ArrayList<>(((VideoObject) media).mVideoPaths));
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    private String installedTikTok() {
        for (String pkg : TIKTOK_PACKAGES) {
            try {
                activity.getPackageManager().getPackageInfo(pkg, 0);
                return pkg;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return null;
    }
}
