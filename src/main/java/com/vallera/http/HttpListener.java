package com.vallera.http;

/** Hears each attempt of a request: its start, its end and each retry. */
public interface HttpListener {
    void onHttpStart(HttpRequest request);

    void onHttpEnd(HttpRequest request, HttpResponse response);

    void onHttpRetry(int currentRetry, int maxRetry, HttpRequest request, HttpResponse response);
}
