package com.zalsabex.sdk.request;

/**
 * The OAuth response type asked for when a guest token is granted.
 */
public enum ResponseType {
    TOKEN("token"), CODE("code");

    private final String stringValue;

    ResponseType(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }
}
