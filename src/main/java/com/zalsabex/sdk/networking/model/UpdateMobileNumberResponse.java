/*
 * Wraps an already-parsed JSON object as an update mobile number response; a null object marks a
 * parse failure.
 */
package com.zalsabex.sdk.networking.model;

import org.json.JSONObject;

public class UpdateMobileNumberResponse extends JsonResp {
    public static UpdateMobileNumberResponse parse(JSONObject response) {
        return fill(new UpdateMobileNumberResponse(), response);
    }
}
