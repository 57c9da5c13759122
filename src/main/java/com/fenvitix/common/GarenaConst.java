/*
 * Groups string and int constants for the login, channel and configuration code of the
 * com.fenvitix.common package in nested static classes; nothing here has behavior. LoginField
 * values are key names, Channel holds channel and sub-channel names with a few numeric IDs, and
 * Config holds configuration keys.
 */
package com.fenvitix.common;

public class GarenaConst {
    /**
     * One string holding two package names joined by a comma, so code that matches a single
     * package must split it first.
     */
    public static final String GAREAN_PACKAGE_NAME = "com.ixtefen.gas,com.ixtefen.gaslite";
    public static final String GARENA_OFFICIAL_SITE = "https://www.garena.sg/";
    public static final String SUB_CHANNEL_NAME = "subChannel";
    public static final String EXTRA_KEY_GAME_DATA = "game_data";
    public static final int GARENA_PAY_RESULT_CODE = 0x1232;

    /**
     * Key names for login data; each constant's value is the lowercase key itself, such as uid or
     * access_token.
     */
    public static class LoginField {
        public static final String GARENA_UID = "uid";
        public static final String GARENA_TOKEN = "token";
        public static final String GARENA_SUB_CHANNEL_ID = "sub_channelid";
        public static final String GARENA_SUB_CHANNEL_ACCESS_TOKEN = "access_token";
        public static final String GARENA_SUB_CHANNEL_INFO = "sub_channel_info";
    }

    /**
     * Of the sub-channels, only the Facebook one carries a numeric ID and a package name here; the
     * others are plain names.
     */
    public static class Channel {
        // common
        public static final String GARENA_PLUGIN = "INTLGarena";
        public static final String GARENA_CHANNEL = "Garena";
        public static final int GARENA_CHANNEL_ID = 10;
        // subchannel
        public static final String GARENA_SUB_CHANNEL_FACEBOOK = "Facebook";
        public static final int GARENA_SUB_CHANNEL_FACEBOOK_ID = 4;
        public static final String GARENA_SUB_CHANNEL_FACEBOOK_PACKAGE = "com.facebook.orca";
        public static final String GARENA_SUB_CHANNEL_GARENA = "Garena";
        public static final String GARENA_SUB_CHANNEL_GAME_FRIEND = "GameFriends";
        public static final String GARENA_SUB_CHANNEL_GOOGLE = "Google";
        public static final String GARENA_SUB_CHANNEL_GUEST = "Guest";
        public static final String GARENA_SUB_CHANNEL_LINE = "Line";
        public static final String GARENA_SUB_CHANNEL_TWITTER = "Twitter";
        public static final String GARENA_SUB_CHANNEL_VK = "VK";
        public static final String GARENA_SUB_CHANNEL_WECHAT = "WeChat";
        public static final String GARENA_SUB_CHANNEL_ZALSABEX = "ZalsaBex";
    }

    /**
     * Keys that GarenaUtil.initialize reads through INTLSDK.Config.getConfig. They are
     * package-private, so only code in com.fenvitix.common can see them.
     */
    public static class Config {
        // config
        static final String GARENA_APP_SDK_ASSIGN_ID = "GARENA_APP_SDK_ASSIGN_ID";
        static final String GARENA_APP_SDK_KEY = "GARENA_APP_SDK_KEY";
        static final String GARENA_LOGIN_TITLE = "GARENA_LOGIN_TITLE";
        // debug
        static final String GARENA_DEBUG = "Garena";
        static final String GARENA_DEFAULT_LOGIN_TITLE = "";
    }
}
