/*
 * Wraps an already-parsed JSON object as an unbind mobile number response; a null object marks a
 * parse failure.
 */
package com.zalsabex.sdk.networking.model;

import org.json.JSONObject;

public class UnBindMobileNumberResponse extends JsonResp {
    public static UnBindMobileNumberResponse parse(JSONObject response) {
        return fill(new UnBindMobileNumberResponse(), response);
    }
}
