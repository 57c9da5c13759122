package com.zalsabex.sdk;

import com.zalsabex.sdk.data.AuthToken;
import com.zalsabex.sdk.data.TokenProvider;
import com.zalsabex.sdk.networking.service.AuthService;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import platform.server.PlatformServer;

/** Starts MSDK as the process start does, the stand-in platform server once, points the SDK at it and initialises the platform as the game does. */
public final class TestPlatform {
    private static PlatformServer server;

    public static PlatformServer start() {
        com.ixtefen.sdk.android.MSDKTestStart.start();
        if (server == null) server = PlatformServer.start();
        System.setProperty(SDKConstants.BASE_URL_PROPERTY, server.baseUrl());
        GGPlatform.initialize(RuntimeEnvironment.getApplication());
        GGLoginSession.setCurrentSession(null);
        return server;
    }

    /** The task's result once it is done; its error is thrown. */
    public static <T> T await(bolts.Task<T> task) throws Exception {
        task.waitForCompletion(10, java.util.concurrent.TimeUnit.SECONDS);
        if (task.isFaulted()) throw task.getError();
        return task.getResult();
    }

    /** Calls with a callback and waits for the Result it gets. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static <T> com.ixtefen.android.model.Result<T> result(java.util.function.Consumer<GGPlatform.Callback> call) {
        java.util.concurrent.atomic.AtomicReference<Object> result = new java.util.concurrent.atomic.AtomicReference<>();
        call.accept(result::set);
        until(() -> result.get() != null);
        return (com.ixtefen.android.model.Result<T>) result.get();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void until(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Types the email into the sign-in page at this address and gives the address the page redirects to. */
    public static String signIn(String pageUrl, String email) throws java.io.IOException {
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(pageUrl + "&email=" + email).openConnection();
        page.setInstanceFollowRedirects(false);
        try {
            return page.getHeaderField("Location");
        } finally {
            page.disconnect();
        }
    }

    /** Makes a current email session (a new account) holding a token the server issued. */
    public static GGLoginSession loginByEmail() throws Exception {
        String redirect = signIn(SDKConstants.getEmailOAuthUrl() + "?app_id=" + GGPlatform.getAppId()
                + "&redirect_uri=gop100001://auth/", UUID.randomUUID() + "@example.com");
        JSONObject json = AuthService.exchangeGarenaTokenSync(redirect.substring(redirect.indexOf("code=") + 5),
                "gop100001://auth/", GGPlatform.getAppId(), GGPlatform.getAppKey());
        AuthToken token = new AuthToken(json.getString("access_token"), TokenProvider.EMAIL, json.getInt("platform"));
        token.setOpenId(json.getString("open_id"));
        token.setExpiryTimestamp(json.getInt("expiry_time"));
        GGLoginSession session = new GGLoginSession(GGLoginSession.SessionProvider.EMAIL);
        session.getCache().putToken(token);
        GGLoginSession.setCurrentSession(session);
        return session;
    }
}
