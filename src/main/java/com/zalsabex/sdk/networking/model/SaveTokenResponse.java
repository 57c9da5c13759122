/*
 * Reply to a token save, with the result code read by Gson through a custom adapter.
 */
package com.zalsabex.sdk.networking.model;

import com.zalsabex.sdk.networking.ResultCode;
import com.zalsabex.sdk.networking.ResultCodeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class SaveTokenResponse extends BaseResponse {

    @JsonAdapter(ResultCodeAdapter.class)
    @SerializedName("result")
    private ResultCode result;

    public ResultCode getResult() {
        return result;
    }

    public void setResult(final ResultCode result) {
        this.result = result;
    }

    /**
     * A null result, when the key was missing, counts as failure, so isSuccess and isFailure never
     * agree.
     */
    public boolean isSuccess() {
        return result == ResultCode.SUCCESS;
    }

    public boolean isFailure() {
        return result != ResultCode.SUCCESS;
    }
}
