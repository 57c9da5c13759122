/*
 * Fetches the user's point balance and user info as JSON through GET calls on the shared
 * SimpleNetworkClient.
 */
package com.zalsabex.sdk.networking.service;

import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.networking.SimpleNetworkClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class UserService {
    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private UserService(){

    }

    /**
     * Takes the token from the caller rather than the session, and sends fixed values: client_type
     * "2", app_server_id "0" and app_role_id "0".
     */
    public static JSONObject getPointBalanceSync(String authToken) {
      Map<String, String > params = new HashMap<>();
      params.put("access_token", authToken);
      params.put("client_type", String.valueOf(2));
      params.put("app_server_id", String.valueOf(0));
      params.put("app_role_id", String.valueOf(0));
      return SimpleNetworkClient.getInstance().makeGetRequest(SDKConstants.getPointBalanceURL(), params);
    }

    /**
     * Reads the token from the current session, so a logged-in session with a token value is
     * required.
     */
    public static JSONObject getUserInfoSync() {
      Map<String,String> param = new HashMap<>();
      param.put("access_token", GGLoginSession.getCurrentSession().getTokenValue().getAuthToken());

      return SimpleNetworkClient.getInstance().makeGetRequest(SDKConstants.getUserInfoUrl(),param,true);
    }
}
