/*
 * Pairs each SDK error with a numeric code and a string key. Codes run from 0 to 21 in declaration
 * order, so each currently equals the constant's ordinal(). Reading it through getCode keeps
 * callers correct if constants are reordered.
 */
package com.ixtefen.pay.android;

/**
 * Error codes of the platform SDK. SUCCESS is 0, the default of every parsed response.
 */
public enum GGErrorCode {
    SUCCESS(0, "success"),
    ERROR(1, "error"),
    UNKNOWN_ERROR(2, "unknown_error"),
    /**
     * USER_CANCELLED (3) and PAYMENT_USER_CANCELLED (19) are separate codes;
     * GGAndroidPaymentPlatform reports a cancelled payment screen with 19.
     */
    USER_CANCELLED(3, "user_cancelled"),
    REQUEST_ID_MISMATCH(4, "request_id_mismatch"),
    /**
     * String keys do not always follow constant names (this one is "error_params"), so matching
     * must use getStringValue, not name().
     */
    ERROR_IN_PARAMS(5, "error_params"),
    APP_NOT_INSTALLED(6, "app_not_installed"),
    UNSUPPORTED_API(7, "unsupported_api"),
    NETWORK_EXCEPTION(8, "network_exception"),
    NETWORK_RESPONSE_PARSE_FAIL(9, "network_response_parse_fail"),
    ACCESS_TOKEN_EXCHANGE_FAILED(10, "access_token_exchange_failed"),
    ACCESS_TOKEN_INVALID_GRANT(11, "invalid_grant"),
    ERROR_USER_BANNED(12, "error_user_ban"),
    GOP_ERROR_SCOPE(13, "error_scope"),
    GOP_ERROR_SERVER(14, "server_error"),
    GOP_ERROR_TOKEN(15, "error_token"),
    GOP_RESTRICTED_CURRENCY(16, "local_currency_ban"),
    GOP_TOPUP_EXCEEDED(17, "topup_limit_exceeded"),
    PAYMENT_GENERAL_ERROR(18, "payment_general_error"),
    PAYMENT_USER_CANCELLED(19, "payment_user_cancelled"),
    PAYMENT_ERROR_PENDING_TRANSACTION(20, "payment_pending_transaction"),
    PAYMENT_ERROR_SUBSCRIPTION_BINDING(21, "payment_subscription_binding");

    /**
     * Boxed from the int constructor argument, so getCode returns an Integer.
     */
    private final Integer code;
    private final String stringValue;

    GGErrorCode(int code, String stringValue) {
        this.code = code;
        this.stringValue = stringValue;
    }

    public Integer getCode() {
        return code;
    }

    public String getStringValue() {
        return stringValue;
    }
}
