/*
 * Builds friend and friend-group queries from the current login session's access token and sends
 * each as a GET through the shared SimpleNetworkClient, returning the JSON result.
 */
package com.zalsabex.sdk.networking.service;

import android.text.TextUtils;

import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.SDKConstants;
import com.zalsabex.sdk.networking.SimpleNetworkClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SocialService {
  public static JSONObject getFriendsInfoV2Sync(List<String> usersUid){
    Map<String,String> param = new HashMap<>();
    param.put("access_token", GGLoginSession.getCurrentSession().getTokenValue().getAuthToken());
    // Uids are joined with commas, so ["11", "22"] becomes "11,22", and an empty list gives an
    // empty string.
    param.put("friends", TextUtils.join(",",usersUid));
    // The platform is sent as the session provider's numeric value.
    param.put("platform", String.valueOf(GGLoginSession.getCurrentSession().getSessionProvider().getValue()));
    return SimpleNetworkClient.getInstance().makeGetRequest(SDKConstants.getLoadGroupFriendsInfoUrl(),param,true);
  }
  /**
   * Sends the same params as getFriendGroupsSync and differs only in URL.
   */
  public static JSONObject getFriendGroupsInAppSync(){
    Map<String,String> param = new HashMap<>();
    param.put("access_token", GGLoginSession.getCurrentSession().getTokenValue().getAuthToken());
    param.put("show_uid", "1");

    return SimpleNetworkClient.getInstance().makeGetRequest(SDKConstants.getLoadInAppFriendGroupUrl(),param,true);
  }

  public static JSONObject getFriendGroupsSync(){
    Map<String,String> param = new HashMap<>();
    param.put("access_token", GGLoginSession.getCurrentSession().getTokenValue().getAuthToken());
    param.put("show_uid", "1");

    return SimpleNetworkClient.getInstance().makeGetRequest(SDKConstants.getLoadFriendGroupUrl(),param,true);
  }
}
