/*
 * Holds one request's URL, method flag, ordered parameters and headers, and builds the query text
 * from the parameters. Its public fields carry per-attempt state that the retry step reads and
 * writes between attempts. stop() sets a volatile flag, so another thread can cancel the request.
 */
package com.vallera.http;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * One request of the HTTP core: URL, method, parameters and headers, with the state the retry
 * interceptor keeps on it across attempts (timings, retry count, live connection, outcome).
 */
public class HttpRequest {
    public long startTime;
    public long currentTryTime;
    public long currentTryTimeConsume;
    public long currentGetOutputStreamTime;
    public long currentGetInputStreamTime;
    /** Negative: use the configured retry count. */
    public int maxRetryTime = -1;
    public int retryTimes;
    public int connectTimeout;
    public int readTimeout;
    public HttpURLConnection httpURLConnection;
    public boolean isAllRetriesFailed;

    private final String url;
    private final boolean post;
    /**
     * The LinkedHashMap's insertion order fixes the order of the pairs in the query string.
     */
    private final LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
    private final HashMap<String, String> httpHeaders = new HashMap<>();
    private HostnameVerifier hostnameVerifier;
    private SSLSocketFactory sslSocketFactory;
    private volatile boolean stopped;

    public HttpRequest(String url, boolean post) {
        this.url = url;
        this.post = post;
    }

    /**
     * Returns the live map, typed as a HashMap, so callers add parameters by putting them into it
     * directly.
     */
    public HashMap<String, String> getParameters() {
        return parameters;
    }

    public HashMap<String, String> getHttpHeaders() {
        return httpHeaders;
    }

    public boolean isHttpsRequest() {
        // The prefix match is case-sensitive, so only a lowercase scheme counts.
        return url != null && url.startsWith("https");
    }

    public HostnameVerifier getCustomHostnameVerifier() {
        return hostnameVerifier;
    }

    public SSLSocketFactory getCustomSSLSocketFactory() {
        return sslSocketFactory;
    }

    /**
     * Zeroes both stream timings so each attempt starts with fresh values.
     */
    public void resetGetOutputStreamTimeAndGetInputStreamTime() {
        currentGetOutputStreamTime = 0;
        currentGetInputStreamTime = 0;
    }

    /** The URL, with the parameters as its query for a GET. */
    public String getFullURLString() throws UnsupportedEncodingException {
        String params = constructAllParams();
        // A POST, or a request with no parameters, returns the URL unchanged.
        if (post || TextUtils.isEmpty(params)) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + params;
    }

    /** The parameters as URL-encoded k=v pairs joined by '&'. */
    public String constructAllParams() throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return builder.toString();
    }

    public boolean isPostRequest() {
        return post;
    }

    public boolean isGetRequest() {
        return !post;
    }

    public boolean hasParameters() {
        return !parameters.isEmpty();
    }

    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }
}
