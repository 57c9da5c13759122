package com.zalsabex.sdk.data;

import com.ixtefen.pay.android.GGErrorCode;

import java.util.Map;

/**
 * The outcome of a payment request: an error code with a message, or the values of a finished purchase.
 */
public class Result {
    public final Object request;
    public final GGErrorCode errorCode;
    public final String message;
    public final Map<String, Object> data;

    private Result(Object request, GGErrorCode errorCode, String message, Map<String, Object> data) {
        this.request = request;
        this.errorCode = errorCode;
        this.message = message;
        this.data = data;
    }

    public static Result createSuccessResult(Object request, Map<String, Object> data) {
        return new Result(request, GGErrorCode.SUCCESS, null, data);
    }

    public static Result createErrorResult(Object request, GGErrorCode errorCode, String message) {
        return new Result(request, errorCode, message, null);
    }
}
