package com.zalsabex.sdk;

import android.text.TextUtils;

import com.zalsabex.sdk.cache.SharedPrefStorage;
import com.zalsabex.sdk.cache.StorageCache;
import com.zalsabex.sdk.data.AuthToken;
import com.zalsabex.sdk.helper.Helper;

/**
 * A login session: the provider it logs in with and the store that keeps its token. There is a
 * current session, and sessions for binding another account to it.
 */
public class GGLoginSession {

    public enum SessionProvider {
        GARENA(1), FACEBOOK(3), GUEST(4), VK(5), LINE(6), GOOGLE(8), TWITTER(11), EMAIL(13), PLAY_GAMES(14);

        private final int value;

        SessionProvider(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The provider of this platform id, or null. */
        public static SessionProvider fromValue(int value) {
            for (SessionProvider provider : values()) {
                if (provider.value == value) return provider;
            }
            return null;
        }
    }

    public interface SessionCallback {
        /** errorCode is a GGErrorCode code, 0 when the session is open. */
        void onSessionProcessed(GGLoginSession session, int errorCode);
    }

    private static GGLoginSession currentSession;
    private static GGLoginSession currentBindSession;
    private static GGLoginSession currentAppPlatformBindSession;

    private final SessionProvider sessionProvider;
    private final StorageCache cache;

    public GGLoginSession(SessionProvider sessionProvider) {
        this(sessionProvider, new SharedPrefStorage(GGPlatform.getApplicationContext()));
    }

    public GGLoginSession(SessionProvider sessionProvider, StorageCache cache) {
        this.sessionProvider = sessionProvider;
        this.cache = cache;
    }

    public static GGLoginSession getCurrentSession() {
        return currentSession;
    }

    public static void setCurrentSession(GGLoginSession session) {
        currentSession = session;
    }

    public static GGLoginSession getCurrentBindSession() {
        return currentBindSession;
    }

    public static void setCurrentBindSession(GGLoginSession session) {
        currentBindSession = session;
    }

    public static GGLoginSession getCurrentAppPlatformBindSession() {
        return currentAppPlatformBindSession;
    }

    public static void setCurrentAppPlatformBindSession(GGLoginSession session) {
        currentAppPlatformBindSession = session;
    }

    /** Drops the token of the current session, which the server has refused. */
    public static void removeInvalidToken() {
        if (currentSession != null) {
            currentSession.cache.removeToken();
        }
    }

    /** A session is valid when it holds a token that has not expired. */
    public static boolean checkSessionValidity(GGLoginSession session) {
        if (session == null) return false;
        AuthToken token = session.getTokenValue();
        return token != null && !TextUtils.isEmpty(token.getAuthToken())
                && token.getExpiryTimestamp() > Helper.getTimeNow();
    }

    public AuthToken getTokenValue() {
        return cache.getToken();
    }

    public String getOpenId() {
        AuthToken token = getTokenValue();
        return token == null ? null : token.getOpenId();
    }

    public String getApplicationKey() {
        return GGPlatform.getAppKey();
    }

    public Integer getPlatform() {
        AuthToken token = getTokenValue();
        return token == null ? sessionProvider.getValue() : token.getMainPlatform();
    }

    public SessionProvider getSessionProvider() {
        return sessionProvider;
    }

    public StorageCache getCache() {
        return cache;
    }
}
