/*
 * Runs an email login page in a WebView and hands the outcome back as the activity result.
 * onCreate reads the serialized request from the launching intent, builds the OAuth URL from it
 * and watches navigation for the redirect URL. A code in that redirect is exchanged for a token on
 * a background thread, and the result is posted back to the UI thread. onResult then caches any
 * token in a session chosen by request code, puts the result in the intent under RESULT_INTENT_KEY
 * and finishes.
 */
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import bolts.Task;

import com.zalsabex.sdk.data.AuthToken;
import com.zalsabex.sdk.data.TokenProvider;
import com.zalsabex.sdk.helper.BBLogger;
import com.zalsabex.sdk.helper.LocaleHelper;
import com.zalsabex.sdk.helper.StringUtils;
import com.zalsabex.sdk.networking.HttpParam;
import com.zalsabex.sdk.networking.WebViewExtsKt;
import com.zalsabex.sdk.networking.service.AuthService;
import com.ixtefen.msdk.R;
import com.ixtefen.pay.android.GGErrorCode;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailAuthActivity extends Activity {

    protected static final String REQUEST_INFO_INTENT_KEY = "email_request_info";
    protected static final String RESULT_INTENT_KEY = "email_auth_result";

    /**
     * Any navigation whose URL contains this value is treated as the end of the login.
     */
    private String redirectUrl;
    private AuthClient.AuthClientRequest pendingRequest;

    private WebView mWebView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msdk_email_auth_activity);

        findViewById(R.id.tv_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.tv_close).setOnClickListener(v -> finish());

        mWebView = findViewById(R.id.wv_email_auth);

        WebSettings settings = mWebView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);

        // Drops the cache and every cookie so the login page starts with no state left from an
        // earlier session.
        mWebView.clearCache(true);
        CookieManager.getInstance().removeAllCookie();

        // Uses the configured login title when it is non-empty, otherwise the default string
        // resource.
        if (TextUtils.isEmpty(GGPlatform.getGarenaLoginTitle())) {
            setTitle(R.string.zalsabex_sdk_label_email_login);
        } else {
            setTitle(GGPlatform.getGarenaLoginTitle());
        }

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any page load error ends the login through onResult with an
                // ACCESS_TOKEN_EXCHANGE_FAILED error result.
                AuthClient.Result result = AuthClient.Result.createErrorResult(
                        pendingRequest,
                        GGErrorCode.ACCESS_TOKEN_EXCHANGE_FAILED.getCode());
                onResult(result);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only redirect URLs are intercepted; returning true keeps the WebView from
                // loading the custom scheme, while other URLs keep the default handling.
                if (url.contains(redirectUrl)) {
                    int codeIndex = url.indexOf("code=");
                    if (codeIndex != -1) {
                        codeIndex += 5; //code=
                        String code = url.substring(codeIndex);
                        BBLogger.i("web code %s %s", url, code);

                        String finalCode = code;
                        // The token exchange is a blocking network call, so it runs off the UI
                        // thread.
                        Task.callInBackground(() -> {
                            onAuthSuccess(finalCode);
                            return null;
                        });
                    } else {
                        //Failed
                        String errorCode = "error=";
                        int errorCodeIndex = url.indexOf(errorCode);
                        if (errorCodeIndex == -1) {
                            Task.callInBackground(() -> {
                                onAuthFailed(GGErrorCode.UNKNOWN_ERROR.getCode());
                                return null;
                            });
                        } else {
                            String errorMessage = url.substring(errorCodeIndex + errorCode.length());
                            // Only an exact "access_denied" ends the activity as cancelled; any other
                            // error ends it as failed.
                            if (errorMessage.equals("access_denied")) {
                                onAuthCancelled();
                            } else {
                                onAuthFailed(GGErrorCode.ACCESS_TOKEN_EXCHANGE_FAILED.getCode());
                            }
                        }
                    }
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        String appId;
        try {
            // A missing extra leaves pendingRequest null, and the NullPointerException from
            // getApplicationId closes the activity before any URL is loaded.
            pendingRequest = (AuthClient.AuthClientRequest) getIntent().getSerializableExtra(REQUEST_INFO_INTENT_KEY);
            appId = pendingRequest.getApplicationId();
            redirectUrl = "gop" + pendingRequest.getApplicationId() + "://auth/";
        } catch (NullPointerException e) {
            BBLogger.e(e);
            finish();
            return;
        }

        List<HttpParam> params = new ArrayList<>();
        Locale locale = LocaleHelper.getDefaultLocale(getApplicationContext());
        params.add(new HttpParam("app_id", appId));
        params.add(new HttpParam("redirect_uri", redirectUrl));
        params.add(new HttpParam("locale", LocaleHelper.getLocaleStringForServer(locale)));
        params.add(new HttpParam("source", String.valueOf(GGPlatform.getChannelSource())));

        // The content parameter is sent only when the configured email login content differs from
        // the NULL constant.
        if (!Objects.equals(SDKConstants.getEmailLoginContent(), SDKConstants.EMAIL_LOGIN_CONTENT.NULL)) {
            params.add(new HttpParam("content", SDKConstants.getEmailLoginContent()));
        }
        // Request code 56301 adds create_grant=false and grant=true; the same code selects the app
        // platform bind session in onResult.
        if (pendingRequest.getRequestCode() == 56301) {
            params.add(new HttpParam("create_grant", "false"));
            params.add(new HttpParam("grant", "true"));
        }

        try {
            // Appends the encoded parameters to the email OAuth URL; if the load callback reports
            // false, the activity finishes with no result set, which Android delivers as
            // RESULT_CANCELED.
            WebViewExtsKt.loadUrlWithAutoSwitch(mWebView, SDKConstants.getEmailOAuthUrl() + StringUtils.httpParamsToString(params), r -> {
                if (!r) {
                    finish();
                }
                return null;
            });
        } catch (UnsupportedEncodingException e) {
            BBLogger.e(e);
            finish();
        }
    }

    /**
     * Runs on a background thread; posting to the WebView moves onResult, setResult and finish
     * onto the UI thread.
     */
    private void onAuthSuccess(String code) {
        BBLogger.i("onAuthSuccess-user code %s", code);
        AuthClient.Result result = requestUserToken(code, pendingRequest);
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                onResult(result);
            }
        });
    }

    /**
     * A null response gives NETWORK_EXCEPTION, a response without open_id gives
     * ACCESS_TOKEN_EXCHANGE_FAILED, and only a response with every field readable yields a token
     * result.
     */
    private AuthClient.Result requestUserToken(String code, AuthClient.AuthClientRequest loginRequest) {
        AuthClient.Result response = null;
        JSONObject json = AuthService.exchangeGarenaTokenSync(code, redirectUrl, loginRequest.getApplicationId(), loginRequest.getApplicationKey());

        // Stays UNKNOWN_ERROR when open_id is present but a later field is missing or of the wrong
        // type and the JSONException leaves response null.
        int errorCode = GGErrorCode.UNKNOWN_ERROR.getCode();
        if (json == null) {
            errorCode = GGErrorCode.NETWORK_EXCEPTION.getCode();
        } else if (json.has("open_id")) {
            try {
                String openId = json.getString("open_id");
                String accessToken = json.getString("access_token");
                String refreshToken = json.getString("refresh_token");
                int expiryTime = json.getInt("expiry_time");
                int platform = json.optInt("platform");

                // The token is tagged EMAIL here; EmailAuthRequestHandler later resets the
                // provider from platform, which optInt sets to 0 when absent, and 0 maps back to
                // EMAIL there.
                AuthToken token = new AuthToken(accessToken, TokenProvider.EMAIL, platform);
                token.setRefreshToken(refreshToken);
                token.setExpiryTimestamp(expiryTime);
                response = AuthClient.Result.createTokenResult(loginRequest, token, openId, platform);
            } catch (JSONException e) {
                BBLogger.e(e);
            }
        } else {
            errorCode = GGErrorCode.ACCESS_TOKEN_EXCHANGE_FAILED.getCode();
        }

        if (response == null) {
            response = AuthClient.Result.createErrorResult(loginRequest, errorCode);
        }
        return response;
    }

    private void onAuthCancelled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Called from a background thread or from the UI thread; posting keeps onResult on the UI
     * thread either way.
     */
    private void onAuthFailed(int errorCode) {
        BBLogger.i("onAuthFailed-failed");
        AuthClient.Result result = AuthClient.Result.createErrorResult(pendingRequest, errorCode);
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                onResult(result);
            }
        });
    }

    private void onResult(AuthClient.Result result) {
        // Only a result carrying a token is cached; the current session is used unless request
        // code 56301 or 56300 selects the app platform bind or bind session, and a null session
        // skips caching.
        if (result != null && result.token != null) {
            GGLoginSession session = GGLoginSession.getCurrentSession();

            if (pendingRequest.getRequestCode() == 56301) {
                session = GGLoginSession.getCurrentAppPlatformBindSession();
            } else if (pendingRequest.getRequestCode() == 56300) {
                session = GGLoginSession.getCurrentBindSession();
            }

            if (session != null) {
                session.getCache().putToken(result.token);
            }
        }

        Intent intent = new Intent();
        intent.putExtra(RESULT_INTENT_KEY, result);
        // Error results go back as RESULT_CANCELED even though the intent still carries them;
        // EmailAuthRequestHandler reports any RESULT_CANCELED as USER_CANCELLED without reading
        // this intent.
        int resultCode = AuthClient.Result.isError(result.resultCode) ? RESULT_CANCELED : RESULT_OK;
        setResult(resultCode, intent);
        finish();
    }
}
