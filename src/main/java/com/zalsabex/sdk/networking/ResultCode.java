package com.zalsabex.sdk.networking;

/**
 * The "result" value of a server response.
 */
public enum ResultCode {
    SUCCESS(0), ERR_PARSE(-1), PENDING_TRANSACTION(201), ERR_SUBS_BINDING(202);

    private final int code;

    ResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The constant with this code, or ERR_PARSE. */
    public static ResultCode fromCode(int code) {
        for (ResultCode value : values()) {
            if (value.code == code) return value;
        }
        return ERR_PARSE;
    }
}
