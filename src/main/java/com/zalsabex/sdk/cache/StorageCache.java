/*
 * Stores the guest account and the last login token as flat string pairs, over four abstract
 * primitives (save, load, remove, clear) that a subclass such as SharedPrefStorage supplies. Each
 * put method builds a map and saves it in one call. The getters read the whole map through load
 * and rebuild values from text. Guest keys and token keys are separate, so removing one set leaves
 * the other in place.
 */
package com.zalsabex.sdk.cache;

import android.text.TextUtils;

import com.zalsabex.sdk.data.AuthToken;
import com.zalsabex.sdk.data.TokenProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * A key-value store for the login state: the guest account and the last login token.
 */
public abstract class StorageCache {
    private static final String KEY_GUEST_UID = "guest_uid";
    private static final String KEY_GUEST_PASSWORD = "guest_password";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_OPEN_ID = "open_id";
    private static final String KEY_PLATFORM = "platform";
    private static final String KEY_PROVIDER = "token_provider";
    private static final String KEY_EXPIRY = "expiry_time";
    private static final String KEY_INSPECT = "last_inspect_time";

    public abstract void save(Map<String, String> keyValues);

    public abstract Map<String, String> load();

    public abstract void remove(String key);

    public abstract void clear();

    /**
     * Public and non-final, so a subclass can store the guest uid under another key; putGuestInfo
     * and deleteGuestInfo both read the key through this getter.
     */
    public String getGuestUidKey() {
        return KEY_GUEST_UID;
    }

    public String getGuestPasswordKey() {
        return KEY_GUEST_PASSWORD;
    }

    public void putGuestInfo(long guestId, String password) {
        Map<String, String> values = new HashMap<>();
        values.put(getGuestUidKey(), String.valueOf(guestId));
        values.put(getGuestPasswordKey(), password);
        save(values);
    }

    /** Removes the guest account and returns its uid, or null when there was none. */
    public String deleteGuestInfo() {
        // The uid is read before the keys are removed, so it can still be returned.
        String uid = load().get(getGuestUidKey());
        remove(getGuestUidKey());
        remove(getGuestPasswordKey());
        return uid;
    }

    public void putToken(AuthToken token) {
        Map<String, String> values = new HashMap<>();
        values.put(KEY_ACCESS_TOKEN, token.getAuthToken());
        // A null is stored as "" because every stored value is text, and getToken hands it back as
        // "", not null.
        values.put(KEY_REFRESH_TOKEN, token.getRefreshToken() == null ? "" : token.getRefreshToken());
        values.put(KEY_OPEN_ID, token.getOpenId() == null ? "" : token.getOpenId());
        values.put(KEY_PLATFORM, String.valueOf(token.getMainPlatform()));
        // Stores the enum constant's name, e.g. "GUEST", which getToken turns back with
        // TokenProvider.valueOf.
        values.put(KEY_PROVIDER, token.getTokenProvider() == null ? "" : token.getTokenProvider().name());
        values.put(KEY_EXPIRY, String.valueOf(token.getExpiryTimestamp()));
        values.put(KEY_INSPECT, String.valueOf(token.getLastInspectTime()));
        save(values);
    }

    /** The stored token, or null when none is stored. */
    public AuthToken getToken() {
        Map<String, String> values = load();
        String accessToken = values.get(KEY_ACCESS_TOKEN);
        // A missing or empty access token counts as no stored token, whatever other token keys
        // remain.
        if (TextUtils.isEmpty(accessToken)) {
            return null;
        }
        String provider = values.get(KEY_PROVIDER);
        AuthToken token = new AuthToken(accessToken,
                TextUtils.isEmpty(provider) ? null : TokenProvider.valueOf(provider),
                Integer.parseInt(values.get(KEY_PLATFORM)));
        token.setRefreshToken(values.get(KEY_REFRESH_TOKEN));
        token.setOpenId(values.get(KEY_OPEN_ID));
        // Expiry and inspect time are kept as decimal seconds, e.g. "3600", and parsed back to int
        // here.
        token.setExpiryTimestamp(Integer.parseInt(values.get(KEY_EXPIRY)));
        token.setLastInspectTime(Integer.parseInt(values.get(KEY_INSPECT)));
        return token;
    }

    public void removeToken() {
        // Removes only the seven token keys and leaves the guest keys, unlike clear, which empties
        // the whole store.
        for (String key : new String[]{KEY_ACCESS_TOKEN, KEY_REFRESH_TOKEN, KEY_OPEN_ID, KEY_PLATFORM, KEY_PROVIDER,
                KEY_EXPIRY, KEY_INSPECT}) {
            remove(key);
        }
    }
}
