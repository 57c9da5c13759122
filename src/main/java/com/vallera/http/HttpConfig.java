package com.vallera.http;

/** Settings of the HTTP core: retry count and timeouts (ms) used when a request sets none. */
public class HttpConfig {
    public int retryCount;
    public int connectTimeout = 15000;
    public int readTimeout = 15000;

    public int getRetryCount() {
        return retryCount;
    }
}
