/*
 * Sends one HTTP request built from a parameter map and returns the body text in a StringResult. A
 * task is configured through the chained setters, then run with executeStringSync on the calling
 * thread. It can also run through executeParallel, which works in the background and passes the
 * result to the StringCallback. dataDomeEnabled chooses between the HttpURLConnection path and
 * executeWithDataDome. Both paths share encode, sign, the timeouts and the order in which headers
 * are set.
 */
package com.zalsabex.sdk.networking;

import com.ixtefen.sdk.android.datadome.DataDome;
import com.zalsabex.sdk.helper.BBLogger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import bolts.Task;
import co.datadome.sdk.DataDomeInterceptor;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One form-encoded GET or POST request over HttpURLConnection. With a signature key, the request
 * carries the header "Authorization: Signature &lt;hex&gt;": the HMAC-SHA256, keyed with that key,
 * of the parameters sorted by name and joined as "k=v&amp;k2=v2" (values not encoded). With DataDome
 * enabled, the request goes through OkHttp with the DataDome interceptor (once the user has agreed to
 * the privacy policy).
 */
public class HttpRequestTask {
    /**
     * Connect and read timeouts apply on both paths, and exceeding either sets hasTimedOut.
     */
    static final int CONNECT_TIMEOUT_MS = 10_000;
    static final int READ_TIMEOUT_MS = 15_000;

    public enum RequestType {GET, POST}

    public static class StringResult {
        /**
         * Null when the request failed without a response, and "" when a response had no body.
         */
        public String response;
        public boolean hasTimedOut;
    }

    public interface JSONObjectCallback {
        void onCompleted(JSONObject jsonObject);
    }

    public interface StringCallback {
        void onCompleted(StringResult result);
    }

    private final RequestType type;
    private final Map<String, String> params;
    private final StringCallback callback;
    private final Map<String, String> headers = new HashMap<>();
    private String signatureKey;
    private boolean dataDomeEnabled;

    public HttpRequestTask(RequestType type, Map<String, String> params) {
        this(type, params, null);
    }

    public HttpRequestTask(RequestType type, Map<String, String> params, StringCallback callback) {
        this.type = type;
        // A null map becomes an empty one, so encode and sign never see null.
        this.params = params == null ? new HashMap<>() : params;
        this.callback = callback;
    }

    public HttpRequestTask setSignatureKey(String signatureKey) {
        this.signatureKey = signatureKey;
        return this;
    }

    public HttpRequestTask setDataDomeEnable(boolean enabled) {
        this.dataDomeEnabled = enabled;
        return this;
    }

    public HttpRequestTask setHeaders(Map<String, String> headers) {
        // Headers accumulate across calls, and a repeated name keeps the last value.
        if (headers != null) this.headers.putAll(headers);
        return this;
    }

    /** Runs the request in the background and hands its result to the StringCallback. */
    public void executeParallel(String url) {
        // The callback runs on a bolts background thread, not the UI thread, and an exception from
        // it stays inside the returned task.
        Task.callInBackground(() -> {
            StringResult result = executeStringSync(url);
            if (callback != null) callback.onCompleted(result);
            return null;
        });
    }

    /**
     * Runs the request on this thread. The body of any HTTP status is the response; a timeout sets
     * hasTimedOut and another I/O failure leaves the response null.
     */
    public StringResult executeStringSync(String url) {
        if (dataDomeEnabled) {
            return executeWithDataDome(url);
        }
        StringResult result = new StringResult();
        HttpURLConnection connection = null;
        try {
            String query = encode(params);
            boolean isGet = type == RequestType.GET;
            String target = isGet && !query.isEmpty() ? url + (url.contains("?") ? "&" : "?") + query : url;
            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod(type.name());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (signatureKey != null) {
                // Set after the caller's headers, so it replaces any Authorization header given
                // through setHeaders. The signature covers the raw parameters, not the encoded
                // query.
                connection.setRequestProperty("Authorization", "Signature " + sign(params, signatureKey));
            }
            if (!isGet) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(query.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // For error statuses the body sits in the error stream, and getInputStream would throw
            // instead.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // getErrorStream can return null, e.g. when there is no error body, and that yields
            // "".
            result.response = in == null ? "" : readAll(in);
        } catch (SocketTimeoutException e) {
            BBLogger.e(e);
            result.hasTimedOut = true;
        } catch (IOException e) {
            BBLogger.e(e);
        } finally {
            // Disconnecting in finally releases the connection on every path, including failures.
            if (connection != null) connection.disconnect();
        }
        return result;
    }

    private StringResult executeWithDataDome(String url) {
        StringResult result = new StringResult();
        // A new client is built for each call, with the same timeouts as the other path.
        OkHttpClient.Builder client = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        DataDomeInterceptor interceptor = new DataDome(false, null, "").interceptor();
        // Without an interceptor, the request still goes out through plain OkHttp.
        if (interceptor != null) {
            client.addInterceptor(interceptor);
        }
        try {
            Request.Builder request = new Request.Builder();
            if (type == RequestType.GET) {
                String query = encode(params);
                request.url(query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query).get();
            } else {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // FormBody encodes for itself, so raw values are added here; a null value
                    // becomes "".
                    form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                }
                RequestBody body = form.build();
                request.url(url).post(body);
            }
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
            if (signatureKey != null) {
                // header replaces any earlier value of the same name, so the signature wins over
                // setHeaders here as it does on the other path.
                request.header("Authorization", "Signature " + sign(params, signatureKey));
            }
            try (Response response = client.build().newCall(request.build()).execute()) {
                // The body of any status is returned, and try-with-resources closes the response.
                result.response = response.body() == null ? "" : response.body().string();
            }
        } catch (SocketTimeoutException e) {
            BBLogger.e(e);
            result.hasTimedOut = true;
        } catch (IOException e) {
            BBLogger.e(e);
        }
        return result;
    }

    /** The hex HMAC-SHA256 of the sorted parameters, keyed with key. */
    public static String sign(Map<String, String> params, String key) {
        StringBuilder text = new StringBuilder();
        // The TreeMap sorts by name so the signature does not depend on the map's order. For
        // example, {b:"2", a:"1"} signs the text "a=1&b=2".
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (text.length() > 0) text.append('&');
            text.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder query = new StringBuilder();
        // Pairs follow the map's iteration order, and names and values are URL-encoded as UTF-8,
        // with spaces as '+'.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (query.length() > 0) query.append('&');
            query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return query.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
}
