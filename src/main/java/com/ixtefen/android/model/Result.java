/*
 * Immutable outcome, built only through the two factories: success pairs a value with SUCCESS and
 * no exception, and failure carries a code and an exception but no value.
 */
package com.ixtefen.android.model;

import com.ixtefen.pay.android.GGErrorCode;

/**
 * The outcome of an SDK call: a value, or an error code with its exception.
 */
public class Result<T> {
    private final T value;
    private final GGErrorCode errorCode;
    private final Exception exception;

    private Result(T value, GGErrorCode errorCode, Exception exception) {
        this.value = value;
        this.errorCode = errorCode;
        this.exception = exception;
    }

    /**
     * The value may itself be null, so callers should test the error code rather than the value.
     */
    public static <T> Result<T> success(T value) {
        return new Result<>(value, GGErrorCode.SUCCESS, null);
    }

    /**
     * The code is not checked, so passing SUCCESS here gives a failure that looks like a success
     * with a null value.
     */
    public static <T> Result<T> failure(GGErrorCode errorCode, Exception exception) {
        return new Result<>(null, errorCode, exception);
    }

    public T getValue() {
        return value;
    }

    public GGErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * Returns the stored Exception typed as Throwable.
     */
    public Throwable getException() {
        return exception;
    }
}
