/*
 * Reads the SDK's settings from the application manifest's meta-data, turning unset values into
 * null, 0 or "". It also checks installed packages, including the version of the GAS app, to
 * decide which share features are available.
 */
package com.zalsabex.sdk.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalsabex.sdk.PackageConstants;

/**
 * Settings read from the application's manifest meta-data, and small device checks.
 */
public final class Helper {
    public static final String META_APP_ID = "com.zalsabex.sdk.APP_ID";
    public static final String META_APP_KEY = "com.zalsabex.sdk.APP_KEY";
    public static final String META_APP_VARIANT = "com.zalsabex.sdk.APP_VARIANT";
    public static final String META_PLAY_GAMES_APP_ID = "com.google.android.gms.games.APP_ID";
    public static final String META_PLAY_GAMES_CLIENT_ID = "com.zalsabex.sdk.PLAY_GAMES_CLIENT_ID";
    public static final String META_TIKTOK_KEY = "com.zalsabex.sdk.TIKTOK_CLIENT_KEY";
    /** GAS app versions from which it takes shared photos, and big images. */
    private static final int GAS_SHARE_MIN_VERSION = 1;
    private static final int GAS_BIG_IMAGE_SHARE_MIN_VERSION = 2;

    private Helper() {
    }

    /** A meta-data value as text, or null when it is not set. */
    public static String getMetaData(Context context, String key) {
        try {
            // GET_META_DATA is needed, or info.metaData is left unfilled.
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Values may be stored as numbers or booleans, and String.valueOf turns them into
            // text, e.g. an integer 123 into "123".
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, the error is logged and handled like an unset value.
            BBLogger.e(e);
            return null;
        }
    }

    public static boolean hasGooglePlayGameAppId(Context context) {
        return !TextUtils.isEmpty(getMetaData(context, META_PLAY_GAMES_APP_ID));
    }

    public static String getGooglePlayGamesClientId(Context context) {
        return getMetaData(context, META_PLAY_GAMES_CLIENT_ID);
    }

    /** The app id, or 0 when it is not set. */
    public static int getIntegerAppId(Context context) {
        String appId = getMetaData(context, META_APP_ID);
        // Surrounding spaces are trimmed; text that is not an integer throws
        // NumberFormatException.
        return TextUtils.isEmpty(appId) ? 0 : Integer.parseInt(appId.trim());
    }

    /** The app variant, or "" when it is not set. */
    public static String getMetaDataAppVariant(Context context) {
        String variant = getMetaData(context, META_APP_VARIANT);
        return variant == null ? "" : variant;
    }

    public static String getTikTokSecretKey(Context context) {
        return getMetaData(context, META_TIKTOK_KEY);
    }

    /** Now, in epoch seconds. */
    public static int getTimeNow() {
        // Dividing milliseconds by 1000 truncates to whole seconds, stored in an int like
        // AuthToken's timestamps.
        return (int) (System.currentTimeMillis() / 1000L);
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isSupportGasShare(Context context) {
        // True for an installed GAS version of 1 or more; 0, meaning not installed, gives false.
        return getGasVersion(context) >= GAS_SHARE_MIN_VERSION;
    }

    public static boolean isSupportGasBigImageShare(Context context) {
        return getGasVersion(context) >= GAS_BIG_IMAGE_SHARE_MIN_VERSION;
    }

    private static long getGasVersion(Context context) {
        // GAS is tried before GAS_LITE, and the version code of the first one installed is used.
        for (String pkg : new String[]{PackageConstants.GAS, PackageConstants.GAS_LITE}) {
            try {
                return context.getPackageManager().getPackageInfo(pkg, 0).getLongVersionCode();
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        // Reached only when neither package is installed.
        return 0;
    }
}
