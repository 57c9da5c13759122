/*
 * Wraps an already-parsed JSON object as a bound mobile number response.
 */
package com.zalsabex.sdk.networking.model;

import org.json.JSONObject;

public class BoundMobileNumberResponse extends JsonResp {
    public static BoundMobileNumberResponse parse(JSONObject response) {
        return fill(new BoundMobileNumberResponse(), response);
    }
}
