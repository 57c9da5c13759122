/*
 * Wraps an already-parsed JSON object as an OTP verification response.
 */
package com.zalsabex.sdk.networking.model;

import org.json.JSONObject;

public class VerifyOTPResponse extends JsonResp {
    public static VerifyOTPResponse parse(JSONObject response) {
        return fill(new VerifyOTPResponse(), response);
    }
}
