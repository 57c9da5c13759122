/*
 * Parses the shared status of a JSON response: the "error" text becomes an SDK error code and
 * "result" becomes a result code. populateStatusCode runs both parsers and is what subclasses
 * call. parseErrorCode also keeps the raw message, and on token errors it clears the session's
 * invalid token.
 */
package com.zalsabex.sdk.networking.model;

import android.text.TextUtils;

import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.networking.ResultCode;
import com.ixtefen.pay.android.GGErrorCode;

import java.io.Serializable;
import java.util.Arrays;

import kotlin.collections.CollectionsKt;

import org.json.JSONObject;

public class BaseResp implements Serializable {

    protected int resultCode;
    protected int errorCode;
    protected String errorMessage;

    public int getErrorCode() {
        return errorCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * isFailure is the exact complement of isSuccessful; both look only at errorCode, never at
     * resultCode.
     */
    public boolean isFailure() {
        return errorCode != GGErrorCode.SUCCESS.getCode();
    }

    public boolean isSuccessful() {
        return errorCode == GGErrorCode.SUCCESS.getCode();
    }

    /**
     * A body without a "result" field yields the parse-error result code.
     */
    int parseResultCode(final JSONObject obj) {
        return obj.optInt("result", ResultCode.ERR_PARSE.getCode());
    }

    /**
     * Branches match by substring in a fixed order, so the first hit wins: "error_scope_x" yields
     * the scope code, and text with no "error" in it, such as "ok", counts as success.
     */
    int parseErrorCode(final String error) {
        errorMessage = TextUtils.isEmpty(error) ? "" : error;

        if (error == null) {
            return GGErrorCode.SUCCESS.getCode();
        } else if (!error.contains("error")) {
            return GGErrorCode.SUCCESS.getCode();
        } else if (error.contains("error_params")) {
            return GGErrorCode.ERROR_IN_PARAMS.getCode();
        } else if (error.contains("error_scope")) {
            return GGErrorCode.GOP_ERROR_SCOPE.getCode();
        } else if (error.contains("server_error")) {
            return GGErrorCode.GOP_ERROR_SERVER.getCode();
        } else if (error.contains("error_token")) {
            // A token error also drops the stored token from the login session before the code is
            // returned.
            GGLoginSession.removeInvalidToken();
            return GGErrorCode.GOP_ERROR_TOKEN.getCode();
        } else {
            return GGErrorCode.UNKNOWN_ERROR.getCode();
        }
    }

    public void populateStatusCode(final JSONObject obj) {
        final String error = obj.optString("error");

        // optString gives an empty string for a missing key, and that is turned into null so
        // parseErrorCode takes its success branch.
        this.errorCode = parseErrorCode(error.isEmpty() ? null : error);
        this.resultCode = parseResultCode(obj);
    }

    public static GGErrorCode toGGErrorCode(int errorCode) {
        // A linear search over all constants; a code with no match maps to UNKNOWN_ERROR instead
        // of null.
        GGErrorCode result = CollectionsKt.firstOrNull(Arrays.asList(GGErrorCode.values()),
                error -> error.getCode().intValue() == errorCode);

        if (result == null) {
            return GGErrorCode.UNKNOWN_ERROR;
        }
        return result;
    }

}
