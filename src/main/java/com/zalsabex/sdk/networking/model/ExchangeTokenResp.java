/*
 * Turns the raw text of a token-exchange reply into an entity holding an SDK error code plus open
 * id, access token, expiry and platform. Status is set by this parser itself instead of
 * populateStatusCode, so resultCode stays 0 and errorMessage stays null.
 */
package com.zalsabex.sdk.networking.model;

import android.text.TextUtils;

import com.zalsabex.sdk.helper.BBLogger;
import com.ixtefen.pay.android.GGErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeTokenResp extends BaseResp {

    private String openId = "";
    private String accessToken = "";
    private long expireTime;
    private int platform;

    public static ExchangeTokenResp parse(final String response) {
        final ExchangeTokenResp entity = new ExchangeTokenResp();

        // Empty input and malformed JSON both end here with the same parse-fail code and empty
        // credential fields.
        if (TextUtils.isEmpty(response)) {
            BBLogger.e("Empty response");
            entity.errorCode = GGErrorCode.NETWORK_RESPONSE_PARSE_FAIL.getCode();
            return entity;
        }

        JSONObject responseObj;

        try {
            responseObj = new JSONObject(response);
        } catch (JSONException e) {
            BBLogger.e(e);
            entity.errorCode = GGErrorCode.NETWORK_RESPONSE_PARSE_FAIL.getCode();
            return entity;
        }

        String error = responseObj.optString("error");

        if (!TextUtils.isEmpty(error)) {
            // The error text is compared exactly, not by substring: only "error_user_ban" and
            // "invalid_grant" get their own codes, and any other non-empty value is a generic
            // exchange failure.
            if ("error_user_ban".equals(error)) {
                entity.errorCode = GGErrorCode.ERROR_USER_BANNED.getCode();
            } else if ("invalid_grant".equals(error)) {
                entity.errorCode = GGErrorCode.ACCESS_TOKEN_INVALID_GRANT.getCode();
            } else {
                entity.errorCode = GGErrorCode.ACCESS_TOKEN_EXCHANGE_FAILED.getCode();
            }
            return entity;
        }

        // Missing keys below fall back to empty strings or 0.
        entity.errorCode = GGErrorCode.SUCCESS.getCode();

        entity.openId = responseObj.optString("open_id");
        entity.accessToken = responseObj.optString("access_token");
        entity.expireTime = responseObj.optLong("expiry_time");
        entity.platform = responseObj.optInt("platform");

        return entity;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * The stored long is narrowed to int with a plain cast.
     */
    public int getExpireTime() {
        return (int) expireTime;
    }

    public int getPlatform() {
        return platform;
    }
}
