/*
 * Builds form-parameter maps for the auth endpoints and sends them through SimpleNetworkClient or
 * HttpRequestTask. The calls come in three styles. Callback methods run the request on a Bolts
 * background thread and hand the JSONObject to the callback on that thread. Methods ending in Sync
 * block the caller and return the JSONObject. Task-returning methods turn failures into a faulted
 * Task. Each *NoGrant variant, and each guestMode check, differs from its base request only by
 * adding create_grant=false. The class holds no state; credentials come from parameters,
 * GGLoginSession or GGPlatform at call time.
 */
package com.zalsabex.sdk.networking.service;

import bolts.Task;

import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.data.GuestAccountRegInfo;
import com.zalsabex.sdk.networking.HttpRequestTask;
import com.zalsabex.sdk.networking.SimpleNetworkClient;
import com.zalsabex.sdk.networking.model.ExchangeTokenResp;
import com.zalsabex.sdk.networking.model.RecallTokenResponse;
import com.zalsabex.sdk.networking.model.SaveTokenResponse;
import com.zalsabex.sdk.request.ResponseType;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class AuthService {

  /**
   * The Task from callInBackground is not kept, so the callback is the only way the caller
   * receives the response.
   */
  public static void registerGuest(final GuestAccountRegInfo guestAccountRegInfo,final  HttpRequestTask.JSONObjectCallback jsonObjectCallback) {
    Task.callInBackground(new Callable<Void>() {
      @Override
      public Void call() {
        Map<String, String> params = new HashMap<>();
        params.put("password", guestAccountRegInfo.password);
        // The client_type is the fixed value "2" here and in grantGuestToken, not a
        // caller-supplied platform.
        params.put("client_type", String.valueOf(2));
        params.put("app_id", String.valueOf(guestAccountRegInfo.app_id));
        params.put("source", String.valueOf(guestAccountRegInfo.source));
        // This call passes the registration's app_key as the last argument, where grantGuestToken
        // and bindGuestAccount pass an empty string.
        JSONObject jsonObject = SimpleNetworkClient.getInstance().makePostRequest(
                SDKConstants.getRegisterGuestAccountURL(),
                null,
                params,
                true,
                guestAccountRegInfo.app_key);
        // The callback runs on the background worker thread, not on the thread that called
        // registerGuest.
        jsonObjectCallback.onCompleted(jsonObject);
        return null;
      }
    });
  }

  public static void grantGuestToken(final long uid, final String password,
                                     final ResponseType responseType,
                                     final String clientId,
                                     final HttpRequestTask.JSONObjectCallback jsonObjectCallback) {
    Task.callInBackground(new Callable<Void>() {
      @Override
      public Void call() {
        Map<String, String> params = new HashMap<>();
        params.put("uid", String.valueOf(uid));
        // String.valueOf on a String reference sends a null password or clientId as the literal
        // text "null" rather than omitting the field.
        params.put("password", String.valueOf(password));
        params.put("response_type", responseType.getStringValue());
        params.put("client_type", String.valueOf(2));
        params.put("client_id", String.valueOf(clientId));
        // The application key is read from the current session when the background job runs, not
        // when grantGuestToken is called. A session must therefore exist by then.
        String clientSecret = GGLoginSession.getCurrentSession().getApplicationKey();
        params.put("client_secret", clientSecret);
        JSONObject jsonObject = SimpleNetworkClient.getInstance().makePostRequest(
                SDKConstants.getGuestGrantTokenURL(),
                null,
                params,
                true,
                "");
        jsonObjectCallback.onCompleted(jsonObject);
        return null;
      }
    });
  }

  /**
   * Posts the account token and the guest token together so the server can link them. The result
   * reaches the caller only through the callback.
   */
  public static void bindGuestAccount(final String accessToken, final String guestAccessToken, final HttpRequestTask.JSONObjectCallback jsonObjectCallback) {
    Task.callInBackground(new Callable<Void>() {
      @Override
      public Void call() {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", accessToken);
        params.put("guest_access_token", guestAccessToken);
        JSONObject jsonObject = SimpleNetworkClient.getInstance().makePostRequest(
                SDKConstants.getBindGuestAccountURL(),
                null,
                params,
                true,
                "");
        jsonObjectCallback.onCompleted(jsonObject);
        return null;
      }
    });
  }

  /**
   * Blocks the calling thread until makePostRequest returns. Unlike the Google, Line and VK
   * exchanges, it sends grant_type and redirect_uri as well as the client id and secret.
   */
  public static JSONObject exchangeFacebookTokenSync(String facebookAccessToken, String redirectUrl, String clientId, String clientSecret) {
    Map<String, String> params = new HashMap<>();
    params.put("grant_type", "authorization_code");
    params.put("facebook_access_token", facebookAccessToken);
    params.put("redirect_uri", redirectUrl);
    // The channel source is read from GGPlatform on every call and sent as its toString() form.
    params.put("source", GGPlatform.getChannelSource().toString());
    params.put("client_id", clientId);
    params.put("client_secret", clientSecret);
    return SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getAuthFacebookTokenExchangeUrl(), params);
  }

  /**
   * Identical to exchangeFacebookTokenSync except for create_grant=false.
   */
  public static JSONObject exchangeFacebookTokenSyncNoGrant(String facebookAccessToken, String redirectUrl, String clientId, String clientSecret) {
    Map<String, String> params = new HashMap<>();
    params.put("grant_type", "authorization_code");
    params.put("facebook_access_token", facebookAccessToken);
    params.put("redirect_uri", redirectUrl);
    params.put("source", GGPlatform.getChannelSource().toString());
    params.put("client_id", clientId);
    params.put("client_secret", clientSecret);
    params.put("create_grant", "false");
    return SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getAuthFacebookTokenExchangeUrl(), params);
  }

  /**
   * Uses the same authorization_code shape as the Facebook exchange, but sends a code instead of a
   * third-party token and targets the server exchange URL.
   */
  public static JSONObject exchangeGarenaTokenSync(String code, String redirectUrl, String clientId, String clientSecret) {
    Map<String, String> params = new HashMap<>();
    params.put("grant_type", "authorization_code");
    params.put("code", code);
    params.put("redirect_uri", redirectUrl);
    params.put("source", GGPlatform.getChannelSource().toString());
    params.put("client_id", clientId);
    params.put("client_secret", clientSecret);
    return SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getAuthServerExchangeTokenUrl(), params);
  }

  /**
   * Sends only the token, source and client credentials, with no grant_type or redirect_uri.
   */
  public static JSONObject exchangeGoogleTokenSync(String googleAccessToken, String clientId, String clientSecret) {
    Map<String, String> params = new HashMap<>();
    params.put("google_access_token", googleAccessToken);
    params.put("source", GGPlatform.getChannelSource().toString());
    params.put("client_id", clientId);
    params.put("client_secret", clientSecret);
    return SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getAuthGoogleTokenExchangeUrl(), params);
  }

  public static JSONObject exchangeGoogleTokenSyncNoGrant(String googleAccessToken, String clientId, String clientSecret) {
    Map<String, String> params = new HashMap<>();
    params.put("google_access_token", googleAccessToken);
    params.put("source", GGPlatform.getChannelSource().toString());
    params.put("client_id", clientId);
    params.put("client_secret", clientSecret);
    params.put("create_grant", "false");
    return SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getAuthGoogleTokenExchangeUrl(), params);
  }

  /**
   * Sends just the token and client_id, with no source and no client secret.
   */
  public static JSONObject exchangeLineTokenSync(String token, String clientId) {
    Map<String, String> params = new HashMap<>();
    params.put("line_access_token", token);
    params.put("client_id", clientId);
    return SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getAuthLineTokenExchangeUrl(), params);
  }

  public static JSONObject exchangeLineTokenSyncNoGrant(String token, String clientId) {
    Map<String, String> params = new HashMap<>();
    params.put("line_access_token", token);
    params.put("client_id", clientId);
    params.put("create_grant", "false");
    return SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getAuthLineTokenExchangeUrl(), params);
  }

  /**
   * Same parameter shape as the Line exchange, posted to the VK exchange URL.
   */
  public static JSONObject exchangeVkTokenSync(String token, String clientId) {
    Map<String, String> params = new HashMap<>();
    params.put("vk_access_token", token);
    params.put("client_id", clientId);
    return SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getAuthVkTokenExchangeUrl(), params);
  }

  public static JSONObject exchangeVkTokenSyncNoGrant(String token, String clientId) {
    Map<String, String> params = new HashMap<>();
    params.put("vk_access_token", token);
    params.put("client_id", clientId);
    params.put("create_grant", "false");
    return SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getAuthVkTokenExchangeUrl(), params);
  }

  /**
   * The request runs in one background task, and a continuation on BACKGROUND_EXECUTOR maps it to
   * a parsed ExchangeTokenResp or a faulted Task. Because continueWith runs on both success and
   * failure, its checks are the only error mapping.
   */
  public static Task<ExchangeTokenResp> exchangeTwitterToken(final String twitterToken,
                                                            final String twitterTokenSecret,
                                                            final String clientId,
                                                            final int guestMode) {
    final Map<String, String> params = new HashMap<>();
    params.put("twitter_access_token", twitterToken);
    params.put("token_secret", twitterTokenSecret);
    params.put("client_id", clientId);
    // Only guestMode 56301 adds create_grant=false; any other value sends the request with grant
    // creation left to the server default.
    if (guestMode == 56301) {
      params.put("create_grant", "false");
    }
    return Task.callInBackground(() -> new HttpRequestTask(HttpRequestTask.RequestType.POST, params)
        .executeStringSync(SDKConstants.getAuthTwitterTokenExchangeUrl()))
        .continueWith(task -> {
          // If the task is faulted or its result is null the step throws IOException, and a result
          // flagged hasTimedOut throws TimeoutException; only a result passing both checks reaches
          // ExchangeTokenResp.parse.
          if (task.isFaulted() || task.getResult() == null) {
            throw new IOException();
          } else {
            HttpRequestTask.StringResult result = task.getResult();
            if (result.hasTimedOut) {
              throw new TimeoutException();
            }
            return ExchangeTokenResp.parse(result.response);
          }
        }, Task.BACKGROUND_EXECUTOR);
  }

  public static Task<ExchangeTokenResp> exchangePGSToken(final String authCode,
                                                      final String clientId,
                                                      final int guestMode) {
    final Map<String, String> params = new HashMap<>();
    params.put("google_auth_code", authCode);
    params.put("client_id", clientId);
    if (guestMode == 56301) {
      params.put("create_grant", "false");
    }
    return Task.callInBackground(() -> new HttpRequestTask(HttpRequestTask.RequestType.POST, params)
        .executeStringSync(SDKConstants.getAuthPGSTokenExchangeUrl()))
        .continueWith(task -> {
          // Bolts turns an exception thrown inside continueWith into the returned Task's error.
          // Callers therefore see IOException or TimeoutException through getError() rather than
          // as a thrown exception.
          if (task.isFaulted() || task.getResult() == null) {
            throw new IOException();
          } else {
            HttpRequestTask.StringResult result = task.getResult();
            if (result.hasTimedOut) {
              throw new TimeoutException();
            }
            return ExchangeTokenResp.parse(result.response);
          }
        }, Task.BACKGROUND_EXECUTOR);
  }

  /**
   * The response is discarded, so a failed logout is invisible to the caller. Both tokens travel
   * as GET parameters.
   */
  public static void logoutSync(String accessToken, String refreshToken) {
    Map<String, String> params = new HashMap<>();
    params.put("access_token", accessToken);
    params.put("refresh_token", refreshToken);
    SimpleNetworkClient.getInstance().makeGetRequest(SDKConstants.getLogoutUrl(), params);
  }

  public static JSONObject inspectTokenSync(final String token) {
    Map<String, String> params = new HashMap<>();
    params.put("token", token);
    return SimpleNetworkClient.getInstance().makeGetRequest(SDKConstants.getTokenInspectUrl(), params);
  }

  /**
   * Sends only the refresh token and grant type, without client_id or client_secret.
   */
  public static JSONObject refreshTokenSync(String refreshToken) {
    Map<String, String> params = new HashMap<>();
    params.put("refresh_token", refreshToken);
    params.put("grant_type", "refresh_token");
    return SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getAuthRefreshTokenUrl(), params);
  }

  /**
   * A GET carrying only the access token; the response is delivered through the callback on the
   * background thread.
   */
  public static void getAppPlatformBindInfo(final String accessToken, final HttpRequestTask.JSONObjectCallback jsonObjectCallback) {
    Task.callInBackground(new Callable<Void>() {
      @Override
      public Void call() {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", accessToken);
        JSONObject jsonObject = SimpleNetworkClient.getInstance().makeGetRequest(
                SDKConstants.getAppPlatformBindInfoURL(),
                params);
        jsonObjectCallback.onCompleted(jsonObject);
        return null;
      }
    });
  }

  public static void appPlatformBindCreate(final String primaryAccessToken, final String secondaryAccessToken, final HttpRequestTask.JSONObjectCallback jsonObjectCallback) {
    Task.callInBackground(new Callable<Void>() {
      @Override
      public Void call() {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", primaryAccessToken);
        params.put("secondary_access_token", secondaryAccessToken);
        // Uses the three-argument makePostRequest, unlike the guest calls, which pass a flag and a
        // key string as well.
        JSONObject jsonObject = SimpleNetworkClient.getInstance().makePostRequest(
                SDKConstants.getAppPlatformBindCreateURL(),
                null,
                params);
        jsonObjectCallback.onCompleted(jsonObject);
        return null;
      }
    });
  }
  
  /**
   * Resolves with the parsed SaveTokenResponse only when the server reports neither an error nor a
   * failure. Otherwise the Task faults.
   */
  public static Task<SaveTokenResponse> uploadPGSSessionId(final String accessToken,
                                                        final String recallId) {
    return Task.callInBackground(() -> {
          Map<String, String> params = new HashMap<>();
          params.put("access_token", accessToken);
          params.put("recall_id", recallId);
          JSONObject response = SimpleNetworkClient.getInstance()
              .makePostRequest(SDKConstants.getPGSSaveTokenUrl(),
              null, params);
          // parse calls json.toString(), so a null response faults the Task with a
          // NullPointerException before any status check.
          SaveTokenResponse saveTokenResponse = parse(response, SaveTokenResponse.class);
          
          // An error flag or a failure flag each fault the Task with IllegalStateException
          // carrying getError(). A Task that completes normally therefore always holds a response
          // with neither flag set.
          if (saveTokenResponse.hasError() || saveTokenResponse.isFailure()) {
            throw new IllegalStateException(saveTokenResponse.getError());
          }
          
          return saveTokenResponse;
        });
  }
  
  public static Task<RecallTokenResponse> recallPGSSessionToken(final String recallId) {
      return Task.callInBackground(() -> {
            Map<String, String> params = new HashMap<>();
            params.put("recall_id", recallId);
            // The app id comes from GGPlatform at request time rather than from a parameter.
            params.put("app_id", GGPlatform.getAppId());
            JSONObject response = SimpleNetworkClient.getInstance()
                .makePostRequest(SDKConstants.getPGSRecallTokenUrl(), null, params);
            RecallTokenResponse tokenResponse = RecallTokenResponse.parse(response);
            
            // Two conditions fault the Task with IllegalStateException: a server error and an
            // empty token list. A returned RecallTokenResponse therefore always has at least one
            // token.
            if (tokenResponse.hasError()) {
              throw new IllegalStateException(tokenResponse.getError());
            } else if (tokenResponse.getTokens().isEmpty()) {
              throw new IllegalStateException("No token found");
            }
            
            return tokenResponse;
          });
  }
  
  /**
   * Turns the JSONObject back into text and lets a new Gson instance map it onto clazz by field
   * name. Keys with no matching field are ignored.
   */
  private static <T> T parse(JSONObject json, Class<T> clazz) {
    return new Gson().fromJson(json.toString(), clazz);
  }
}
