/*
 * Builds parameter maps and sends requests through the shared SimpleNetworkClient instance,
 * returning its JSONObject result directly. App config, overlay config and feedback each run
 * synchronously on the calling thread, and none of them keeps state between calls.
 */
package com.zalsabex.sdk.networking.service;

import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.networking.SimpleNetworkClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppService {

  private static final int CLIENT_ANDROID_GOOGLE_PLAY = 0x1100;
  private static final int CLIENT_ANDROID_GARENA = 0x1101;
  private static final int CLIENT_ANDROID_INTERNAL = 0x1102;

  public static JSONObject getAppConfigSync(String appId, int platform, int version) {
    // Platform 2 always selects CLIENT_ANDROID_GOOGLE_PLAY whatever the environment. Any other
    // platform depends on the environment: PRODUCTION gives CLIENT_ANDROID_GARENA and anything
    // else gives CLIENT_ANDROID_INTERNAL. The chosen value is sent in decimal, so 0x1101 goes out
    // as "4353".
    int clientType = platform == 2 ?
          CLIENT_ANDROID_GOOGLE_PLAY : SDKConstants.getEnvironment() == SDKConstants.GGEnvironment.PRODUCTION ?
          CLIENT_ANDROID_GARENA : CLIENT_ANDROID_INTERNAL;
    Map<String, String> params = new HashMap<>();
    params.put("app_id", appId);
    params.put("client_type", String.valueOf(clientType));
    params.put("client_version", String.valueOf(version));
    return SimpleNetworkClient.getInstance().makeGetRequest(
        SDKConstants.getAppConfigURL(),
        params);
  }

  public static JSONObject getOverlayConfigSync(final String siteUrl) {
    Map<String, String> params = new HashMap<>();
    // The map stays empty, so the GET goes to siteUrl exactly as given, with no extra parameters.
    return SimpleNetworkClient.getInstance().makeGetRequest(siteUrl, params);
  }

  public static JSONObject postFeedbackSync(String platformAppid, String openId, String content) {
    // Double-brace initialisation creates an anonymous HashMap subclass holding the three feedback
    // fields.
    Map<String, String> params = new HashMap<String, String>() {{
      put("app_id", platformAppid);
      put("open_id", openId);
      put("feedback", content);
    }};
    return SimpleNetworkClient.getInstance().makePostRequest(SDKConstants.getFeedbackServerUrl(), params);
  }
}
