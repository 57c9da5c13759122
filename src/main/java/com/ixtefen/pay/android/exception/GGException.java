/*
 * Checked exception with a numeric code. The no-argument form sets code 1 and a fixed generic
 * text, and the string form sets code 2.
 */
package com.ixtefen.pay.android.exception;

public class GGException extends Exception {

    private final int errorCode;
    private final String errorType;

    public GGException() {
        errorCode = 1;
        errorType = "A Runtime Exception has occurred";

    }

    public GGException(String errorType) {
        super(errorType);
        this.errorType = errorType;
        errorCode = 2;

    }

    /**
     * Returns errorType, so the no-argument form reports its generic text even though the
     * superclass message is null.
     */
    @Override
    public String getMessage() {
        return errorType;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
