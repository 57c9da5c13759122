/*
 * Gives every JSON response type one way to be built. A subclass's parse passes a fresh instance
 * to fill, which keeps the parsed object as data and reads the status from it, or else marks the
 * instance as a parse failure.
 */
package com.zalsabex.sdk.networking.model;

import android.text.TextUtils;

import com.zalsabex.sdk.helper.BBLogger;
import com.zalsabex.sdk.networking.ResultCode;
import com.ixtefen.pay.android.GGErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A response whose status comes from BaseResp.populateStatusCode and whose body stays as JSON. An empty or
 * bad body gives NETWORK_RESPONSE_PARSE_FAIL.
 */
public class JsonResp extends BaseResp {
    /**
     * Starts as an empty object, so opt getters on a failed response return their defaults instead
     * of meeting null.
     */
    protected JSONObject data = new JSONObject();

    public JSONObject getData() {
        return data;
    }

    /**
     * Returns the same instance it was given, typed as the subclass, so each parse can return it
     * directly.
     */
    static <T extends JsonResp> T fill(T entity, String response) {
        if (TextUtils.isEmpty(response)) {
            return fail(entity);
        }
        try {
            return fill(entity, new JSONObject(response));
        } catch (JSONException e) {
            BBLogger.e(e);
            return fail(entity);
        }
    }

    static <T extends JsonResp> T fill(T entity, JSONObject obj) {
        if (obj == null) {
            return fail(entity);
        }
        entity.data = obj;
        entity.populateStatusCode(obj);
        return entity;
    }

    private static <T extends JsonResp> T fail(T entity) {
        // Sets both codes. For example, unparsable text gives resultCode -1 (ERR_PARSE), while
        // data keeps its empty default.
        entity.errorCode = GGErrorCode.NETWORK_RESPONSE_PARSE_FAIL.getCode();
        entity.resultCode = ResultCode.ERR_PARSE.getCode();
        return entity;
    }
}
