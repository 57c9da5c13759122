package com.zalsabex.sdk.networking.model;

import com.zalsabex.sdk.networking.ResultCode;
import com.zalsabex.sdk.networking.ResultCodeAdapter;
import com.google.gson.a.b_2;
import com.google.gson.a.c;

public class SaveTokenResponse extends BaseResponse {

    @b_2(a = ResultCodeAdapter.class)
    @c(a = "result")
    private ResultCode result;

    public ResultCode getResult() {
        return result;
    }

    public void setResult(final ResultCode result) {
        this.result = result;
    }

    public boolean isSuccess() {
        return result == ResultCode.SUCCESS;
    }

    public boolean isFailure() {
        return result != ResultCode.SUCCESS;
    }
}
