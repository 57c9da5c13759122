package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalsabex.sdk.cache.AccountManagerHelper;
import com.zalsabex.sdk.cache.SharedPrefStorage;
import com.zalsabex.sdk.data.AuthToken;
import com.zalsabex.sdk.helper.BBLogger;
import com.zalsabex.sdk.helper.Helper;
import com.zalsabex.sdk.plugin.GGPluginManager;
import com.zalsabex.sdk.plugin.impl.tiktok.TiktokInitializer;
import com.ixtefen.msdk.BuildConfig;
import com.ixtefen.pay.android.GGErrorCode;

/**
 * The platform SDK's entry point: keeps the app context and the settings from the manifest
 * meta-data, and logs the current session in through AuthClient.
 */
public final class GGPlatform {
    public static final String META_CHANNEL_SOURCE = "com.zalsabex.sdk.CHANNEL_SOURCE";
    public static final String META_LOGIN_TITLE = "com.zalsabex.sdk.LOGIN_TITLE";
    public static final int LOGIN_REQUEST_CODE = 56299;

    public interface Callback<T> {
        void onPluginResult(T result);
    }

    private static Context applicationContext;
    private static String appId;
    private static String appKey;
    private static Integer channelSource = 0;
    private static String loginTitle;
    private static AuthClient authClient;

    private GGPlatform() {
    }

    /** Reads the settings; called once by the game at start. */
    public static void initialize(Context context) {
        applicationContext = context.getApplicationContext();
        appId = Helper.getMetaData(applicationContext, Helper.META_APP_ID);
        appKey = Helper.getMetaData(applicationContext, Helper.META_APP_KEY);
        String source = Helper.getMetaData(applicationContext, META_CHANNEL_SOURCE);
        channelSource = TextUtils.isEmpty(source) ? 0 : Integer.valueOf(source);
        loginTitle = Helper.getMetaData(applicationContext, META_LOGIN_TITLE);
        TiktokInitializer.initSDK(applicationContext);
        BBLogger.i("platform initialized, app id %s", appId);
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static Integer getChannelSource() {
        return channelSource;
    }

    public static String getGarenaLoginTitle() {
        return loginTitle;
    }

    public static String GGGetSDKVersion() {
        return BuildConfig.SDK_VERSION_NAME;
    }

    /**
     * Opens the current session: at once when it holds a valid token, else through the login of
     * its provider. Without a current session the last stored one is restored first.
     */
    public static void login(Activity activity, GGLoginSession.SessionCallback callback) {
        GGLoginSession session = GGLoginSession.getCurrentSession();
        if (session == null && getLastLoginSession(activity)) {
            session = GGLoginSession.getCurrentSession();
        }
        if (session == null) {
            callback.onSessionProcessed(null, GGErrorCode.ERROR_IN_PARAMS.getCode());
            return;
        }
        if (GGLoginSession.checkSessionValidity(session)) {
            callback.onSessionProcessed(session, GGErrorCode.SUCCESS.getCode());
            return;
        }
        final GGLoginSession loginSession = session;
        authClient = new AuthClient(activity, result -> {
            if (!AuthClient.Result.isError(result.resultCode) && result.token != null) {
                loginSession.getCache().putToken(result.token);
            }
            callback.onSessionProcessed(loginSession, result.resultCode);
        });
        authClient.startAuth(new AuthClient.AuthClientRequest(LOGIN_REQUEST_CODE, appId, appKey,
                session.getSessionProvider().getValue()));
    }

    /** Restores the last stored login token as the current session; false when none is stored. */
    public static boolean getLastLoginSession(Activity activity) {
        SharedPrefStorage storage = new SharedPrefStorage(activity.getApplicationContext());
        AuthToken token = storage.getToken();
        GGLoginSession.SessionProvider provider =
                token == null ? null : GGLoginSession.SessionProvider.fromValue(token.getMainPlatform());
        if (provider == null) {
            return false;
        }
        GGLoginSession.setCurrentSession(new GGLoginSession(provider, storage));
        return true;
    }

    /** Routes a login activity's result to the running login, a plugin's to its plugin. */
    public static boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return authClient != null && authClient.onActivityResult(requestCode, resultCode, data)
                || GGPluginManager.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }

    /** 1 is the GAS app (full or lite); 3, 5, 6 and 11 are Facebook, VK, Line and Twitter. */
    public static boolean GGIsPlatformInstalled(Context context, int platform) {
        switch (platform) {
            case 1:
                return Helper.isPackageInstalled(PackageConstants.GAS, context)
                        || Helper.isPackageInstalled(PackageConstants.GAS_LITE, context);
            case 3:
                return Helper.isPackageInstalled(PackageConstants.FACEBOOK, context);
            case 5:
                return Helper.isPackageInstalled(PackageConstants.VK, context);
            case 6:
                return Helper.isPackageInstalled(PackageConstants.LINE, context);
            case 11:
                return Helper.isPackageInstalled(PackageConstants.TWITTER, context);
            default:
                return false;
        }
    }

    /** Forgets the guest account; a current guest session is closed. */
    public static void GGResetGuest(Activity activity) {
        AccountManagerHelper.getInstance().deleteGuestInfoSafely();
        GGLoginSession session = GGLoginSession.getCurrentSession();
        if (session != null && session.getSessionProvider() == GGLoginSession.SessionProvider.GUEST) {
            session.getCache().removeToken();
            GGLoginSession.setCurrentSession(null);
        }
    }

    public static String getGuestUid() {
        AccountManagerHelper helper = AccountManagerHelper.getInstance();
        return helper.load().get(helper.getGuestUidKey());
    }
}
