package com.zalsabex.sdk.networking;

/**
 * One name=value parameter of a URL.
 */
public class HttpParam {
    public final String name;
    public final String value;

    public HttpParam(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
