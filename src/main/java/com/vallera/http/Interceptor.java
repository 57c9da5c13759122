package com.vallera.http;

/** One step of the HTTP core: takes a request and the response so far, returns the response to pass on. */
public interface Interceptor {
    HttpResponse intercept(HttpRequest request, HttpResponse response);
}
