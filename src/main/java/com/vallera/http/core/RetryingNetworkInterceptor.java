/*
 * Sends one HttpRequest over HttpURLConnection as an interceptor step, repeating failed attempts
 * up to a capped retry count and reporting every attempt to registered listeners. intercept passes
 * a non-null request to executeWithRetry, which works out the retry limit and calls doRequest
 * until a response reports success. doRequest opens the connection, applies timeouts, HTTPS
 * settings and headers, writes any POST body, and reads a 200 body into response.message.
 * Listeners get onHttpStart before each attempt, onHttpRetry before each retry and onHttpEnd after
 * each attempt. Timing, retry and connection fields on the request are rewritten on every attempt,
 * so the request carries shared state across attempts.
 */
package com.vallera.http.core;

import android.text.TextUtils;

import app.log.core.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ConnectTimeoutException;

class RetryingNetworkInterceptor implements Interceptor {

    /**
     * May be null; then the timeouts fall back to 15000 ms and the default retry limit stays 0.
     */
    private final HttpConfig   config;
    /**
     * Null listeners are never added. Start and retry events go out in registration order, and end
     * events go out in reverse.
     */
    private final ArrayList<HttpListener> listeners = new ArrayList<>();

    RetryingNetworkInterceptor(HttpConfig config) {
        this.config = config;
    }

    void addListener(HttpListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    private void notifyStart(HttpRequest request) {
        if (listeners.size() == 0) {
            return;
        }
        for (HttpListener mListener : listeners) {
            mListener.onHttpStart(request);
        }
    }

    private void notifyRetry(int currentRetryTime, int maxRetryTime, HttpRequest request, HttpResponse response) {
        if (listeners.size() == 0) {
            return;
        }
        for (HttpListener mListener : listeners) {
            mListener.onHttpRetry(currentRetryTime, maxRetryTime, request, response);
        }
    }

    /**
     * Walking backwards means the first-registered listener sees start first and end last, so
     * listeners nest around each attempt.
     */
    private void notifyEnd(HttpRequest request, HttpResponse response) {
        if (listeners.size() == 0) {
            return;
        }
        int count = listeners.size();
        ListIterator<HttpListener> iterator = listeners.listIterator(count);
        while (iterator.hasPrevious()) {
            HttpListener previous = iterator.previous();
            previous.onHttpEnd(request, response);
        }
    }

    /**
     * The incoming response is only returned as is when the request is null. Otherwise a fresh
     * response from the network replaces it.
     */
    @Override
    public HttpResponse intercept(HttpRequest request, HttpResponse response) {
        if (request == null) {
            return response;
        }
        return executeWithRetry(request);
    }

    private HttpResponse executeWithRetry(HttpRequest request) {
        HttpResponse response = new HttpResponse();
        if (request == null) {
            return response;
        }
        response.setRequest(request);
        long startTimeMs = System.currentTimeMillis();
        request.startTime = startTimeMs;
        // The config limit is clamped to 0..5, so 8 becomes 5 and -2 becomes 0.
        int defaultMaxRetryCount = 0;
        if (config != null) {
            defaultMaxRetryCount = config.getMaxRetryTimes();
            if (defaultMaxRetryCount > 5) {
                defaultMaxRetryCount = 5;
            } else if (defaultMaxRetryCount < 0) {
                defaultMaxRetryCount = 0;
            }
        }
        // The request's own limit wins when it is 0..5 and is capped at 5 above that. Only a
        // negative value falls back to the config limit, so an explicit 0 disables retries even if
        // the config allows some.
        int realMaxRetryCount = request.maxRetryTime;
        if (realMaxRetryCount > 5) {
            realMaxRetryCount = 5;
        } else if (realMaxRetryCount < 0) {
            realMaxRetryCount = defaultMaxRetryCount;
        }
        // With no retries allowed, the first attempt is also the last one, so its failure sets
        // isAllRetriesFailed.
        response = doRequest(request, realMaxRetryCount <= 0);
        if (response != null && response.isSuccess()) {
            return response;
        }
        int currentRetryCount = 0;
        // With a limit of 2 this makes three attempts in total: the first, then retry 1 with
        // lastTime false, then retry 2 with lastTime true. request.retryTimes is the 1-based retry
        // number, and notifyRetry receives the previous failed response.
        while (currentRetryCount < realMaxRetryCount) {
            request.retryTimes = ++currentRetryCount;
            notifyRetry(currentRetryCount, realMaxRetryCount, request, response);
            response = doRequest(request, currentRetryCount == realMaxRetryCount);
            if (response != null && response.isSuccess()) {
                return response;
            }
        }
        // Once retries run out, the last failed response is returned, holding its status or
        // exception.
        return response;
    }

    /**
     * Failures never escape as exceptions. They are stored in response.exception, and the finally
     * block always disconnects, records timing and notifies onHttpEnd, including on every early
     * return.
     */
    private HttpResponse doRequest(HttpRequest request, boolean lastTime) {
        HttpResponse response = new HttpResponse();
        if (request == null) {
            return response;
        }
        response.setRequest(request);
        notifyStart(request);
        long tempRequestTime = System.currentTimeMillis();
        request.currentTryTime = tempRequestTime;
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        HttpURLConnection httpUrlConnection = null;
        boolean isPostRequest;
        String url = "", params = "";
        try {
            // Clears per-phase timings so they describe only this attempt.
            request.resetGetOutputStreamTimeAndGetInputStreamTime();
            url = request.getFullURLString();
            if (!TextUtils.isEmpty(url)) {

                URL urlObj = new URL(url);
                URLConnection urlConnection = urlObj.openConnection();
                // A null or non-HTTP connection yields a response with no status, message or
                // exception.
                if (urlConnection == null) {
                    return response;
                }
                if (urlConnection instanceof HttpURLConnection) {
                    httpUrlConnection = (HttpURLConnection) urlConnection;
                } else {
                    return response;
                }
                request.httpURLConnection = httpUrlConnection;
                httpUrlConnection.setUseCaches(false);
                // Redirects are not followed, so a 3xx status is kept as is and no body is read.
                httpUrlConnection.setInstanceFollowRedirects(false);
                applyTimeouts(httpUrlConnection, request);
                applyHttpsSettings(httpUrlConnection, request);
                applyHeaders(httpUrlConnection, request);
                httpUrlConnection.setDoInput(true);
                // The params are built before the method is chosen, and they are also logged in
                // the finally block.
                params = request.constructAllParams();
                isPostRequest = request.isPostRequest();

                if (isPostRequest) {
                    httpUrlConnection.setRequestMethod("POST");
                    httpUrlConnection.setDoOutput(true);
                    if (request.hasParameters() && !TextUtils.isEmpty(params)) {
                        // Content-Length counts UTF-8 bytes, not characters: "a=é" is 3 characters
                        // but 4 bytes. Fixed-length streaming then requires exactly that many
                        // bytes to be written.
                        byte[] materialData = params.getBytes("UTF-8");
                        int materialLength = materialData.length;
                        httpUrlConnection.setRequestProperty("Content-Length", String.valueOf(materialLength));
                        httpUrlConnection.setFixedLengthStreamingMode(materialLength);
                        long startGetOutputStreamTime = System.currentTimeMillis();
                        // Stop checks sit before each blocking call (output stream, response code,
                        // input stream). Returning here still passes through finally, so listeners
                        // see the end.
                        if (request.isStopped()) {
                            return response;
                        }
                        DataOutputStream materialOutputStream = new DataOutputStream(httpUrlConnection.getOutputStream());
                        materialOutputStream.write(materialData);
                        long endGetOutputStreamTime = System.currentTimeMillis();
                        // This time covers opening the output stream and writing the body, but not
                        // the flush or close.
                        request.currentGetOutputStreamTime = endGetOutputStreamTime - startGetOutputStreamTime;
                        materialOutputStream.flush();
                        try {
                            materialOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (request.isGetRequest()) {
                    httpUrlConnection.setRequestMethod("GET");
                }
                if (request.isStopped()) {
                    return response;
                }
                int responseCode = httpUrlConnection.getResponseCode();
                response.status = responseCode;
                // Only status 200 reads a body. Any other code leaves message unset, with the code
                // kept in response.status.
                if (responseCode == 200) {
                    long startGetInputStreamTime = System.currentTimeMillis();
                    if (request.isStopped()) {
                        return response;
                    }
                    inputStream = httpUrlConnection.getInputStream();

                    long endGetInputStreamTime = System.currentTimeMillis();
                    request.currentGetInputStreamTime = endGetInputStreamTime - startGetInputStreamTime;

                    outputStream = new ByteArrayOutputStream();
                    byte[] bucket = new byte[1024];
                    int len = 0;
                    // Reads in 1024-byte chunks until read returns -1 (or 0).
                    while ((len = inputStream.read(bucket)) > 0) {
                        outputStream.write(bucket, 0, len);
                    }
                    byte[] bytes = outputStream.toByteArray();
                    // The body is always decoded as UTF-8, whatever charset the server declares.
                    response.message = new String(bytes, "UTF-8");
                }
            }
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            response.exception = e;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            response.exception = e;
        } catch (IOException e) {
            e.printStackTrace();
            response.exception = e;
        } catch (Exception e) {
            e.printStackTrace();
            response.exception = e;
        } finally {
            // Closes the streams and disconnects, then clears request.httpURLConnection so the
            // request no longer refers to a finished connection.
            closeStreams(inputStream, outputStream);
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
            request.httpURLConnection = null;
            long endTime = System.currentTimeMillis();
            // Measured from currentTryTime, so it covers this attempt only and not earlier
            // retries.
            request.currentTryTimeConsume = (endTime - request.currentTryTime);
            // Any non-200 outcome on the final attempt, including an attempt that got no status,
            // marks the whole request as failed.
            if(lastTime && response.status!=200){
                request.isAllRetriesFailed = true;
            }
            notifyEnd(request, response);
            Logger2.verbose("HTTP", "Network response url = " + url);
            Logger2.verbose("HTTP", "Network response param = " + params);
            Logger2.verbose("HTTP", "Network response code = " + response.status);
            Logger2.verbose("HTTP", "Network response message = " + response.message);
            Logger2.warn("HTTP", "Network response exception = " + response.exception + " Is stop = " + request.isStopped());
        }
        return response;
    }

    /**
     * Each close is wrapped on its own, so a failure closing the input stream does not stop the
     * output stream from being closed.
     */
    private void closeStreams(InputStream inputStream, OutputStream outputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (outputStream != null) {
            try {
                outputStream.flush();
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Entries with an empty or null key are skipped, and values are passed through unchanged.
     * setRequestProperty replaces any earlier value for the same header name.
     */
    private void applyHeaders(HttpURLConnection httpURLConnection, HttpRequest request) {
        if (request != null) {
            HashMap<String, String> httpHeaders = request.getHttpHeaders();
            if (httpHeaders != null && httpHeaders.size() > 0) {
                Set<Map.Entry<String, String>> entries = httpHeaders.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    String _key = entry.getKey();
                    String _value = entry.getValue();
                    if (!TextUtils.isEmpty(_key)) {
                        httpURLConnection.setRequestProperty(_key, _value);
                    }
                }
            }
        }
    }

    /**
     * Order of precedence: a 15000 ms default, then the config values (even if zero or negative),
     * then positive per-request values. A value still not positive at the end becomes 15000. For
     * example, config read 20000 with request read 5000 gives 5000, and config connect 0 with
     * request connect 0 gives 15000.
     */
    private void applyTimeouts(HttpURLConnection httpURLConnection, HttpRequest request) {
        if (httpURLConnection == null) {
            return;
        }
        int baseConnectTimeout = 15000;
        int baseReadTimeout = 15000;
        if (config != null) {
            baseConnectTimeout = config.connectTimeout;
            baseReadTimeout = config.readTimeout;
        }
        if (request != null && request.connectTimeout > 0) {
            baseConnectTimeout = request.connectTimeout;
        }
        if (request != null && request.readTimeout > 0) {
            baseReadTimeout = request.readTimeout;
        }
        if (baseReadTimeout <= 0) {
            baseReadTimeout = 15000;
        }
        httpURLConnection.setConnectTimeout(baseConnectTimeout > 0 ? baseConnectTimeout : 15000);
        httpURLConnection.setReadTimeout(baseReadTimeout);
    }

    /**
     * Acts only when the request reports HTTPS and the connection really is an HttpsURLConnection.
     * A null custom verifier or socket factory leaves the connection's existing one in place.
     */
    private static void applyHttpsSettings(HttpURLConnection httpURLConnection, HttpRequest request) {
        if (httpURLConnection == null || request == null || !request.isHttpsRequest()) {
            return;
        }
        if (httpURLConnection instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) httpURLConnection;
            HostnameVerifier hostnameVerifier = request.getCustomHostnameVerifier();
            if (hostnameVerifier != null) {
                https.setHostnameVerifier(hostnameVerifier);
            }
            SSLSocketFactory socketFactory = request.getCustomSSLSocketFactory();
            if (socketFactory != null) {
                https.setSSLSocketFactory(socketFactory);
            }
        }
    }

}
