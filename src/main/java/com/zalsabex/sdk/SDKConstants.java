/*
 * Builds every server URL by appending a fixed path to getBaseUrl, so each call reads the base
 * again. Meta-data is read through the context that GGPlatform.initialize stores; before that,
 * meta returns null and the defaults apply: PRODUCTION, the "null" email content, and an empty
 * base URL. With an empty base, getAppConfigURL returns just "/app/config".
 */
package com.zalsabex.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.zalsabex.sdk.helper.Helper;

/**
 * Environment and server addresses. Every URL is built from one base URL: the system property
 * "zalsabex.sdk.base_url" when set, else the meta-data "com.zalsabex.sdk.BASE_URL".
 */
public final class SDKConstants {
    public static final String BASE_URL_PROPERTY = "zalsabex.sdk.base_url";
    public static final String META_BASE_URL = "com.zalsabex.sdk.BASE_URL";
    public static final String META_ENVIRONMENT = "com.zalsabex.sdk.ENVIRONMENT";
    public static final String META_EMAIL_LOGIN_CONTENT = "com.zalsabex.sdk.EMAIL_LOGIN_CONTENT";
    /** How long committed purchase tokens are remembered. */
    private static final long COMMIT_REQUEST_CACHE_DURATION_MS = 7L * 24 * 60 * 60 * 1000;

    public enum GGEnvironment {TEST, PRODUCTION}

    public static final class EMAIL_LOGIN_CONTENT {
        /**
         * The four-letter text "null", not a Java null, returned when no email login content is
         * configured.
         */
        public static final String NULL = "null";
    }

    private SDKConstants() {
    }

    private static String meta(String key) {
        Context context = GGPlatform.getApplicationContext();
        // Returns null until GGPlatform.initialize has stored an application context.
        return context == null ? null : Helper.getMetaData(context, key);
    }

    public static GGEnvironment getEnvironment() {
        String environment = meta(META_ENVIRONMENT);
        // The value must match an enum name exactly, "TEST" or "PRODUCTION"; Enum.valueOf throws
        // IllegalArgumentException for anything else.
        return TextUtils.isEmpty(environment) ? GGEnvironment.PRODUCTION : GGEnvironment.valueOf(environment);
    }

    public static String getBaseUrl() {
        // A system property set at run time takes precedence over the manifest value.
        String url = System.getProperty(BASE_URL_PROPERTY);
        if (TextUtils.isEmpty(url)) url = meta(META_BASE_URL);
        // Never returns null, so url always yields a string even with no base configured.
        return url == null ? "" : url;
    }

    public static String getEmailLoginContent() {
        String content = meta(META_EMAIL_LOGIN_CONTENT);
        return TextUtils.isEmpty(content) ? EMAIL_LOGIN_CONTENT.NULL : content;
    }

    public static long getCommitRequestCacheDurationMs() {
        return COMMIT_REQUEST_CACHE_DURATION_MS;
    }

    private static String url(String path) {
        // Plain concatenation: a base ending in "/" gives a double slash before the path.
        return getBaseUrl() + path;
    }

    // account server
    public static String getEmailOAuthUrl() { return url("/oauth/email/login"); }
    public static String getAuthServerExchangeTokenUrl() { return url("/oauth/token/exchange"); }
    public static String getAuthFacebookTokenExchangeUrl() { return url("/oauth/token/facebook/exchange"); }
    public static String getAuthGoogleTokenExchangeUrl() { return url("/oauth/token/google/exchange"); }
    public static String getAuthLineTokenExchangeUrl() { return url("/oauth/token/line/exchange"); }
    public static String getAuthVkTokenExchangeUrl() { return url("/oauth/token/vk/exchange"); }
    public static String getAuthTwitterTokenExchangeUrl() { return url("/oauth/token/twitter/exchange"); }
    public static String getAuthPGSTokenExchangeUrl() { return url("/oauth/token/pgs/exchange"); }
    public static String getAuthRefreshTokenUrl() { return url("/oauth/token/refresh"); }
    public static String getTokenInspectUrl() { return url("/oauth/token/inspect"); }
    public static String getLogoutUrl() { return url("/oauth/logout"); }
    public static String getRegisterGuestAccountURL() { return url("/oauth/guest/register"); }
    public static String getGuestGrantTokenURL() { return url("/oauth/guest/token/grant"); }
    public static String getBindGuestAccountURL() { return url("/oauth/guest/bind"); }
    public static String getAppPlatformBindInfoURL() { return url("/oauth/app_platform/bind/info"); }
    public static String getAppPlatformBindCreateURL() { return url("/oauth/app_platform/bind/create"); }
    public static String getPGSSaveTokenUrl() { return url("/oauth/pgs/token/save"); }
    public static String getPGSRecallTokenUrl() { return url("/oauth/pgs/token/recall"); }
    public static String getBindInfoOTPUrl() { return url("/oauth/parental/otp"); }
    public static String getBindInfoVerifyOTPUrl() { return url("/oauth/parental/otp/verify"); }
    public static String getUpdatePhoneNumUrl() { return url("/oauth/parental/phone/update"); }
    public static String getUnBindPhoneNumUrl() { return url("/oauth/parental/phone/unbind"); }
    public static String getRetrieveBoundPhoneNumURL() { return url("/oauth/parental/phone"); }
    public static String getUserInfoUrl() { return url("/oauth/user/info"); }

    // app server
    public static String getAppConfigURL() { return url("/app/config"); }
    public static String getFeedbackServerUrl() { return url("/app/feedback"); }

    // social server
    public static String getLoadGroupFriendsInfoUrl() { return url("/social/friends/info"); }
    public static String getLoadInAppFriendGroupUrl() { return url("/social/groups/in_app"); }
    public static String getLoadFriendGroupUrl() { return url("/social/groups"); }

    // billing server
    public static String getPointBalanceURL() { return url("/billing/point/balance"); }
    public static String getRedeemURL() { return url("/billing/rebate/redeem"); }
    public static String getGoogleCommitPayUrl() { return url("/billing/google/commit"); }
    public static String getGooglePayEligibilityUrl() { return url("/billing/google/eligibility"); }
    public static String getPaymentItems() { return url("/billing/app_items"); }
    public static String getRebateOptionsUrl() { return url("/billing/rebates"); }
    public static String getChannelsGetUrl() { return url("/billing/channels"); }
    public static String getChannelsGetUrlV1() { return url("/billing/v1/channels"); }
    public static String getPayEventCancel() { return url("/billing/event/cancel"); }
    public static String getPayEventInit() { return url("/billing/event/init"); }
    public static String getEventPricing() { return url("/billing/event/pricing"); }
    public static String getEventConfig() { return url("/billing/event/config"); }
}
