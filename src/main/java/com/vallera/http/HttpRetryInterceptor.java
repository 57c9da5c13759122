/*
 * Runs an HTTP request over HttpURLConnection, retrying failed attempts and reporting each attempt
 * to registered listeners. intercept hands a non-null request to executeWithRetries, which works
 * out a retry budget and calls performRequest once, then up to that many more times, stopping at
 * the first successful response. Each performRequest attempt opens a connection, applies timeouts,
 * HTTPS settings and headers, and writes POST parameters. It reads the body only on status 200,
 * and in its finally block it cleans up, times the attempt and notifies listeners. Request fields
 * such as retryTimes, currentTryTime, httpURLConnection and isAllRetriesFailed are written here as
 * state shared with the caller.
 */
package com.vallera.http;

import android.text.TextUtils;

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
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ConnectTimeoutException;

import com.vallera.log.Logger;

class HttpRetryInterceptor implements Interceptor {
    private final HttpConfig config;
    /**
     * Filled only through addListener, which drops nulls, so the notify methods call each element
     * without a null check.
     */
    private final ArrayList<HttpListener> listeners = new ArrayList();

    HttpRetryInterceptor(HttpConfig config) {
        this.config = config;
    }

    @Override
    public HttpResponse intercept(HttpRequest request, HttpResponse response) {
        // A null request returns the passed-in response unchanged; otherwise that response is
        // ignored and a fresh one comes from the retry loop.
        return request == null ? response : this.executeWithRetries(request);
    }

    private HttpResponse executeWithRetries(HttpRequest request) {
        HttpResponse response = new HttpResponse();
        if (request == null) {
            return response;
        } else {
            response.setRequest(request);
            request.startTime = System.currentTimeMillis();
            // The configured count is clamped to 0..5, and it stays 0 when there is no config.
            int _configRetryTime = 0;
            if (this.config != null) {
                _configRetryTime = this.config.getRetryCount();
                if (_configRetryTime > 5) {
                    _configRetryTime = 5;
                } else if (_configRetryTime < 0) {
                    _configRetryTime = 0;
                }
            }

            // Retries are capped at 5; a negative request value falls back to the configured count.
            int _retryTime = request.maxRetryTime;
            if (_retryTime > 5) {
                _retryTime = 5;
            } else if (_retryTime < 0) {
                _retryTime = _configRetryTime;
            }

            // With no retries allowed, the first attempt is also the last. For example,
            // maxRetryTime 7 is capped to 5, giving 6 attempts in total; maxRetryTime -1 with a
            // configured count of 3 gives 3 retries and 4 attempts.
            boolean isLastTime = _retryTime <= 0;
            response = this.performRequest(request, isLastTime);
            if (response != null && response.isSuccessful()) {
                return response;
            } else {
                int _retryTimes = 0;

                while (_retryTimes < _retryTime) {
                    ++_retryTimes;
                    // retryTimes is the 1-based number of the retry about to run. It is set before
                    // notifyRetry so listeners see it, while the response they receive is from the
                    // previous attempt.
                    request.retryTimes = _retryTimes;
                    this.notifyRetry(request.retryTimes, _retryTime, request, response);
                    // Only the final retry passes true, which lets performRequest flag the request
                    // when every attempt has failed.
                    isLastTime = _retryTimes == _retryTime;
                    response = this.performRequest(request, isLastTime);
                    if (response != null && response.isSuccessful()) {
                        return response;
                    }
                }

                // After all retries fail, the last attempt's response is returned, so the caller
                // sees its code or exception.
                return response;
            }
        }
    }

    /**
     * Entries with a null or empty key are skipped, and values are passed as they are. conn is not
     * checked for null, and performRequest calls this only with an opened connection.
     */
    private void applyHeaders(HttpURLConnection conn, HttpRequest request) {
        if (request == null) {
            return;
        }

        HashMap<String, String> headers = request.getHttpHeaders();
        if (headers == null) {
            return;
        }

        if (headers.size() <= 0) {
            return;
        }

        Iterator<Map.Entry<String, String>> iterator = headers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String key = next.getKey();
            String value = next.getValue();
            if (!TextUtils.isEmpty(key)) {
                conn.setRequestProperty(key, value);
            }
        }
    }

    /**
     * The custom verifier and socket factory are applied only when the request says HTTPS and the
     * connection really is an HttpsURLConnection. Either value left null keeps the connection's
     * default.
     */
    private static void applyHttps(HttpURLConnection conn, HttpRequest request) {
        if (conn == null) {
            return;
        }

        if (request == null) {
            return;
        }

        boolean isHttpsResquest = request.isHttpsRequest();
        if (!isHttpsResquest) {
            return;
        }

        boolean isHttpsURLConnection = conn instanceof HttpsURLConnection;
        if (!isHttpsURLConnection) {
            return;
        }

        HttpsURLConnection conn_https = (HttpsURLConnection) conn;

        HostnameVerifier customHostnameVerifier = request.getCustomHostnameVerifier();
        if (customHostnameVerifier != null) {
            conn_https.setHostnameVerifier(customHostnameVerifier);
        }

        SSLSocketFactory sslSocketFactory = request.getCustomSSLSocketFactory();
        if (sslSocketFactory != null) {
            conn_https.setSSLSocketFactory(sslSocketFactory);
        }
    }

    /**
     * Precedence is a positive request value first, then the config value, then 15000 ms. For
     * example, config connect 8000 with request 3000 gives 3000, and config 0 with request 0 gives
     * 15000.
     */
    private void applyTimeouts(HttpURLConnection conn, HttpRequest request) {
        if (conn == null) {
            return;
        }

        int _connectTimeout = 15000, _readTimeout = 15000;
        if (this.config != null) {
            _connectTimeout = this.config.connectTimeout;
            _readTimeout = this.config.readTimeout;
        }

        if (request != null && request.connectTimeout > 0) {
            _connectTimeout = request.connectTimeout;
        }

        if (request != null && request.readTimeout > 0) {
            _readTimeout = request.readTimeout;
        }

        if (_readTimeout <= 0) {
            _readTimeout = 15000;
        }

        if (_connectTimeout <= 0) {
            _connectTimeout = 15000;
        }

        conn.setConnectTimeout(_connectTimeout);
        conn.setReadTimeout(_readTimeout);
    }

    /**
     * Exceptions are printed rather than thrown, so the finally block in performRequest still goes
     * on to disconnect and notify listeners.
     */
    private void closeQuietly(final InputStream input, final OutputStream output) {
        if (input != null) {
            try {
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (output != null) {
            try {
                output.flush();
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyStart(HttpRequest request) {
        if (this.listeners.size() == 0) {
            return;
        }
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            HttpListener temp = (HttpListener) iterator.next();
            temp.onHttpStart(request);
        }
    }

    private void notifyEnd(HttpRequest request, HttpResponse result) {
        if (this.listeners.size() == 0) {
            return;
        }
        // Iterating backwards from the end makes the last-registered listener hear of the end
        // first, the reverse of the start order.
        ListIterator iterator = this.listeners.listIterator(this.listeners.size());

        while (iterator.hasPrevious()) {
            HttpListener previous = (HttpListener) iterator.previous();
            previous.onHttpEnd(request, result);
        }
    }

    private void notifyRetry(int currentTime, int maxTime, HttpRequest request, HttpResponse response) {
        if (this.listeners.size() == 0) {
            return;
        }
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            HttpListener temp = (HttpListener) iterator.next();
            temp.onHttpRetry(currentTime, maxTime, request, response);
        }
    }

    /**
     * Makes a single attempt. The result carries responseCode, the body in responseMessage only
     * for status 200, or the exception that stopped the attempt. isLastTime is used only in the
     * finally block.
     */
    private HttpResponse performRequest(HttpRequest request, boolean isLastTime) {
        HttpResponse result = new HttpResponse();
        if (request == null) {
            return result;
        }
        result.setRequest(request);
        // Start is announced only after the null check, and the finally block always announces the
        // end, so every start is paired with an end even on early returns or exceptions.
        this.notifyStart(request);
        request.currentTryTime = System.currentTimeMillis();
        HttpURLConnection httpURLConnection = null;
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        String url = "";
        String params = "";

        try {
            request.resetGetOutputStreamTimeAndGetInputStreamTime();
            url = request.getFullURLString();
            if (!TextUtils.isEmpty(url)) {
                URL target = new URL(url);
                // openConnection does not connect yet; all settings below must be applied before
                // getOutputStream or getResponseCode starts the exchange.
                URLConnection connection = target.openConnection();
                if (connection != null) {
                    if (!(connection instanceof HttpURLConnection)) {
                        return result;
                    }

                    httpURLConnection = (HttpURLConnection) connection;
                    // Stored on the request while the attempt runs and cleared in the finally
                    // block.
                    request.httpURLConnection = httpURLConnection;
                    httpURLConnection.setUseCaches(false);
                    // Redirects are not followed, so a 3xx status comes back as responseCode and
                    // no body is read.
                    httpURLConnection.setInstanceFollowRedirects(false);
                    this.applyTimeouts(httpURLConnection, request);
                    applyHttps(httpURLConnection, request);
                    this.applyHeaders(httpURLConnection, request);
                    httpURLConnection.setDoInput(true);
                    params = request.constructAllParams();
                    boolean isPostRequest = request.isPostRequest();
                    int _statusCode;
                    if (isPostRequest) {
                        httpURLConnection.setRequestMethod("POST");
                        httpURLConnection.setDoOutput(true);
                        // The body is written only when there are parameters and their string is
                        // non-empty; otherwise the POST goes out without a body. The length counts
                        // UTF-8 bytes, not characters, so "a=é" has 3 characters but 4 bytes, and
                        // fixed-length mode expects exactly that many bytes.
                        if (request.hasParameters() && !TextUtils.isEmpty(params)) {
                            byte[] paramByte = params.getBytes("UTF-8");
                            int len = paramByte.length;
                            httpURLConnection.setRequestProperty("Content-Length", String.valueOf(len));
                            httpURLConnection.setFixedLengthStreamingMode(len);
                            long start = System.currentTimeMillis();
                            // isStopped is checked before each blocking step (output stream,
                            // response code, input stream), so a stop ends the attempt between
                            // steps.
                            if (request.isStopped()) {
                                return result;
                            }

                            DataOutputStream tempDos = new DataOutputStream(httpURLConnection.getOutputStream());
                            tempDos.write(paramByte);
                            // Measures from just before getOutputStream through the write, not the
                            // flush or close.
                            request.currentGetOutputStreamTime = System.currentTimeMillis() - start;
                            tempDos.flush();

                            try {
                                tempDos.close();
                            } catch (IOException closeException) {
                                closeException.printStackTrace();
                            }
                        }
                    } else if (request.isGetRequest()) {
                        httpURLConnection.setRequestMethod("GET");
                    }

                    if (request.isStopped()) {
                        return result;
                    }

                    // getResponseCode sends the request and reads the status line; any code other
                    // than 200 leaves responseMessage unset.
                    _statusCode = httpURLConnection.getResponseCode();
                    result.responseCode = _statusCode;
                    if (_statusCode == 200) {
                        long startTime = System.currentTimeMillis();
                        if (request.isStopped()) {
                            return result;
                        }

                        inputStream = httpURLConnection.getInputStream();
                        long inputFinishTime = System.currentTimeMillis();
                        // Covers only obtaining the stream, not reading the body.
                        request.currentGetInputStreamTime = inputFinishTime - startTime;
                        byteArrayOutputStream = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];

                        int count;
                        // The whole body is buffered in memory and then decoded as UTF-8, so large
                        // responses grow the heap accordingly.
                        while ((count = inputStream.read(buffer)) > 0) {
                            byteArrayOutputStream.write(buffer, 0, count);
                        }

                        byte[] responseData = byteArrayOutputStream.toByteArray();
                        result.responseMessage = new String(responseData, "UTF-8");
                        return result;
                    }
                }

                return result;
            }

            return result;
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            result.exception = e;
            return result;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            result.exception = e;
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            result.exception = e;
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            result.exception = e;
        } finally {
            // Runs on every return path above, including the early returns for stop requests and
            // non-HTTP connections.
            this.closeQuietly(inputStream, byteArrayOutputStream);
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }

            request.httpURLConnection = null;
            long currentFinishRequestTime = System.currentTimeMillis();
            request.currentTryTimeConsume = currentFinishRequestTime - request.currentTryTime;
            int responseCode = result.responseCode;
            // The request is flagged as failed only on the last attempt, and only when its code is
            // not 200.
            if (isLastTime) {
                if (responseCode != 200) {
                    request.isAllRetriesFailed = true;
                }
            }

            this.notifyEnd(request, result);
            // Logs every attempt, including the full URL and the parameter string.
            Logger.info("HTTP", "Network response url = " + url);
            Logger.info("HTTP", "Network response param = " + params);
            Logger.info("HTTP", "Network response code = " + result.responseCode);
            Logger.info("HTTP", "Network response message = " + result.responseMessage);
            Logger.error("HTTP", "Network response exception = " + result.exception + " Is stop = " + request.isStopped());
        }

        return result;
    }

    /**
     * Null listeners are ignored, while adding the same listener twice makes it notified twice.
     */
    void addListener(HttpListener listener) {
        if (listener != null) {
            this.listeners.add(listener);
        }
    }
}
