/*
 * Defines a family of checked exceptions for internal task failures: invalid argument, token
 * error, network failure, JSON serialization failure, and a GGErrorCode-carrying error. Static
 * factories build each one, so callers throw through the factories and tell the failures apart by
 * subtype.
 */
package com.ixtefen.pay.android.exception;

import com.ixtefen.pay.android.GGErrorCode;

public class InternalTaskException extends Exception {

    public InternalTaskException() {
        super();
    }

    public InternalTaskException(String message) {
        super(message);
    }

    /**
     * Inside this class, this nested name shadows java.lang.IllegalArgumentException, so an
     * unqualified reference here means this checked subclass.
     */
    public static class IllegalArgumentException extends InternalTaskException {
        public IllegalArgumentException(String message) {
            super(message);
        }
    }

    public static class TokenErrorException extends InternalTaskException {}

    public static class NetworkException extends InternalTaskException {}

    public static class JsonSerializationException extends InternalTaskException {}

    public static class GGErrorCodeException extends InternalTaskException {

        public final GGErrorCode errorCode;

        public GGErrorCodeException(GGErrorCode errorCode) {
            this.errorCode = errorCode;
        }

    }

    public static InternalTaskException invalidToken() {
        return new TokenErrorException();
    }

    public static InternalTaskException invalidJSON() {
        return new JsonSerializationException();
    }

    public static InternalTaskException networkError() {
        return new NetworkException();
    }

    public static InternalTaskException invalidArgument(String message) {
        return new InternalTaskException.IllegalArgumentException(message);
    }

    /**
     * Unlike the other factories, this returns the concrete subtype, so callers can read errorCode
     * without a cast.
     */
    public static GGErrorCodeException withGGErrorCode(GGErrorCode errorCode) {
        return new GGErrorCodeException(errorCode);
    }

}
