/*
 * Lists the issuers a login token can come from and maps the numeric platform codes onto them.
 */
package com.zalsabex.sdk.data;

/**
 * Who issued a login token.
 */
public enum TokenProvider {
    GARENA_NATIVE_ANDROID, GARENA_WEB_ANDROID, FACEBOOK, GUEST, VK, LINE, GOOGLE, TWITTER, EMAIL, PLAY_GAMES;

    /** Same table as AuthRequestHandler.getTokenProviderFromPlatform (platform 1 as native); null when unknown. */
    public static TokenProvider getTokenProviderFromPlatform(int platform) {
        // Only the nine listed codes map to a provider, so any other code, e.g. 7, falls to the
        // default and gives null.
        switch (platform) {
            case 1:
                return GARENA_NATIVE_ANDROID;
            case 3:
                return FACEBOOK;
            case 4:
                return GUEST;
            case 5:
                return VK;
            case 6:
                return LINE;
            case 8:
                return GOOGLE;
            case 11:
                return TWITTER;
            case 13:
                return EMAIL;
            case 14:
                return PLAY_GAMES;
            default:
                return null;
        }
    }
}
