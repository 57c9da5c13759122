package com.zalsabex.sdk.networking.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * A Gson-parsed server response with an optional "error".
 */
public class BaseResponse {

    @SerializedName("error")
    protected String error;

    public boolean hasError() {
        return !TextUtils.isEmpty(error);
    }

    public String getError() {
        return error;
    }
}
