/*
 * Models one recalled login token: platform, creation and expiry times, user id, open id, access
 * token and scope. It can be filled in two ways: by Gson through the SerializedName keys, or by
 * hand through parse from an org.json object. The two paths can give different defaults for scope.
 */
package com.zalsabex.sdk.networking.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class RecallToken {

    @SerializedName("platform")
    private int platform;
    @SerializedName("create_time")
    private long createTime;
    @SerializedName("expiry_time")
    private long expiryTime;
    @SerializedName("uid")
    private long uid;
    @SerializedName("open_id")
    private String openId;
    @SerializedName("access_token")
    private String accessToken;
    /**
     * An instance built by the no-argument constructor keeps -1 until it is set. parse never
     * leaves this value, because a missing "scope" becomes 0.
     */
    @SerializedName("scope")
    private long scopes = -1;

    /**
     * obj must be non-null. Missing keys give platform -1, empty strings for open id and access
     * token, and 0 for the times, uid and scope.
     */
    public static RecallToken parse(JSONObject obj) {
        RecallToken token = new RecallToken();
        token.setPlatform(obj.optInt("platform", -1));
        token.setAccessToken(obj.optString("access_token", ""));
        token.setCreateTime(obj.optLong("create_time", 0));
        token.setExpiryTime(obj.optLong("expiry_time", 0));
        token.setUid(obj.optLong("uid", 0));
        token.setOpenId(obj.optString("open_id", ""));
        token.setScopes(obj.optLong("scope", 0));
        return token;
    }

    public int getPlatform() {
        return platform;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public long getUid() {
        return uid;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getScopes() {
        return scopes;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setScopes(long scopes) {
        this.scopes = scopes;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
