package com.fenvitix.api.friend;

import com.fenvitix.api.INTLResult;

import org.json.JSONException;
import org.json.JSONObject;

/** A friend call's result, read from its JSON form (ret_code, ret_msg, method_id, third_code, third_msg, extra_json). */
public class INTLFriendResult extends INTLResult {
    public INTLFriendResult(JSONObject json) throws JSONException {
        method_id_ = json.optInt("method_id");
        ret_code_ = json.optInt("ret_code");
        ret_msg_ = json.optString("ret_msg");
        third_code_ = json.optInt("third_code");
        third_msg_ = json.optString("third_msg");
        extra_json_ = json.optString("extra_json");
    }
}
