/*
 * Unchecked exception with an integer error code that also prefixes the message, e.g. code 5 and
 * "busy" give "5:busy".
 */
package com.ixtefen.pay.android.exception;

public class ErrorException extends InvalidOperationException {

    private final int errorCode;

    public ErrorException(String message, int errorCode) {
        super(errorCode + ":" + message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
