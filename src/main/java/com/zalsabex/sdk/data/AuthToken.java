/*
 * Holds one login token as a serializable value. The access token and platform are fixed at
 * construction; the provider, refresh token, owner id, expiry and last inspect time are set
 * afterwards, as StorageCache.getToken does when it rebuilds a stored token.
 */
package com.zalsabex.sdk.data;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * A login token: access and refresh token, owner, platform and expiry (epoch seconds).
 */
public class AuthToken implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String accessToken;
    private TokenProvider tokenProvider;
    private final int platform;
    private String refreshToken;
    private String openId;
    /**
     * Epoch seconds in an int, and 0 until it is set.
     */
    private int expiryTimestamp;
    private int lastInspectTime;

    public AuthToken(String accessToken, TokenProvider tokenProvider, int platform) {
        this.accessToken = accessToken;
        this.tokenProvider = tokenProvider;
        this.platform = platform;
    }

    public String getAuthToken() {
        return accessToken;
    }

    public int getMainPlatform() {
        return platform;
    }

    public TokenProvider getTokenProvider() {
        return tokenProvider;
    }

    public void setTokenProvider(TokenProvider tokenProvider) {
        this.tokenProvider = tokenProvider;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public int getExpiryTimestamp() {
        return expiryTimestamp;
    }

    public void setExpiryTimestamp(int expiryTimestamp) {
        this.expiryTimestamp = expiryTimestamp;
    }

    public int getLastInspectTime() {
        return lastInspectTime;
    }

    public void setLastInspectTime(int lastInspectTime) {
        this.lastInspectTime = lastInspectTime;
    }

    /** True when the token, its owner and its expiry are all known. */
    public boolean hasAllFields() {
        // Both checks must pass along with the access token: an open id of "" or an expiry of 0
        // gives false.
        return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(openId) && expiryTimestamp > 0;
    }
}
