/*
 * Maps a numeric login platform reported with a token to a TokenProvider and declares the hooks a
 * concrete handler fills in: startAuth launches a login, onActivityResult consumes its result, and
 * cancel stops it. Subclasses change defaultProvider and isNative to alter how unlisted platforms
 * and platform 1 resolve.
 */
package com.zalsabex.sdk;

import android.content.Intent;

import com.zalsabex.sdk.data.TokenProvider;

import java.io.Serializable;

public abstract class AuthRequestHandler implements Serializable {
    private static final long serialVersionUID = 1L;
    // Provider returned for platforms that have no explicit mapping
    protected TokenProvider defaultProvider = null;
    /**
     * Picks the native or the web provider for platform 1; it stays true unless a subclass clears
     * it.
     */
    protected boolean isNative = true;

    protected AuthClient client;

    protected AuthRequestHandler(AuthClient client) {
        this.client = client;
    }

    /**
     * Unlisted values such as 0, 2 or 7 return defaultProvider, which is null until a subclass
     * sets it; 13, for example, gives EMAIL.
     */
    protected TokenProvider getTokenProviderFromPlatform(int provider) {
        switch (provider) {
            case 1:
                return isNative ? TokenProvider.GARENA_NATIVE_ANDROID: TokenProvider.GARENA_WEB_ANDROID;
            case 3:
                return TokenProvider.FACEBOOK;
            case 4:
                return TokenProvider.GUEST;
            case 5:
                return TokenProvider.VK;
            case 6:
                return TokenProvider.LINE;
            case 8:
                return TokenProvider.GOOGLE;
            case 11:
                return TokenProvider.TWITTER;
            case 13:
                return TokenProvider.EMAIL;
            case 14:
                return TokenProvider.PLAY_GAMES;
            default:
                return defaultProvider;
        }
    }

    abstract boolean startAuth(AuthClient.AuthClientRequest request);

    boolean onActivityResult(int requestCode, int resultCode, Intent data, AuthClient.AuthClientRequest token) {
        return false;
    }

    void cancel() {
    }
}
