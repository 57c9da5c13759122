package com.ixtefen.pay.android.exception;

/**
 * Unchecked. getMessage returns exactly the text passed to the constructor.
 */
public class InvalidOperationException extends RuntimeException {
    private final String message;

    public InvalidOperationException(String message) {
        super(message);
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
