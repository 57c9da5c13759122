/*
 * Wraps an already-parsed JSON object as a one-time password response.
 */
package com.zalsabex.sdk.networking.model;

import org.json.JSONObject;

public class GetOTPResponse extends JsonResp {
    public static GetOTPResponse parse(JSONObject response) {
        return fill(new GetOTPResponse(), response);
    }
}
