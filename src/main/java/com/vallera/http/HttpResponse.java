package com.vallera.http;

/** The outcome of one attempt: HTTP status, UTF-8 body of a 200, or the exception that ended it. */
public class HttpResponse {
    public int responseCode;
    public String responseMessage;
    public Exception exception;
    private HttpRequest request;

    public void setRequest(HttpRequest request) {
        this.request = request;
    }

    public boolean isSuccessful() {
        return responseCode == 200 && exception == null;
    }
}
