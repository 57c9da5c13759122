/*
 * Sends one blocking GET or POST through HttpRequestTask and turns the body into a JSONObject. It
 * returns null on a timeout, on an empty body or on JSON that does not parse. Every public
 * overload ends in execute. The class holds no per-call state, so one shared instance serves all
 * callers. Signing is off unless asked for, and the key is then picked by signingKey.
 */
package com.zalsabex.sdk.networking;

import android.text.TextUtils;

import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.helper.BBLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Blocking JSON requests. Each returns the response object, or null when the request or its parsing fails.
 * A signed request is signed with the given key, else with the current session's key, else the app's.
 */
public class SimpleNetworkClient {
    private static final SimpleNetworkClient INSTANCE = new SimpleNetworkClient();

    public static SimpleNetworkClient getInstance() {
        return INSTANCE;
    }

    public JSONObject makeGetRequest(String url, Map<String, String> params) {
        return makeGetRequest(url, params, false);
    }

    public JSONObject makeGetRequest(String url, Map<String, String> params, boolean signed) {
        return execute(HttpRequestTask.RequestType.GET, url, null, params, signed, null);
    }

    public JSONObject makePostRequest(String url, Map<String, String> params) {
        return makePostRequest(url, null, params);
    }

    public JSONObject makePostRequest(String url, Map<String, String> headers, Map<String, String> params) {
        return makePostRequest(url, headers, params, false, null);
    }

    public JSONObject makePostRequest(String url, Map<String, String> headers, Map<String, String> params,
                                      boolean signed, String appKey) {
        return execute(HttpRequestTask.RequestType.POST, url, headers, params, signed, appKey);
    }

    private JSONObject execute(HttpRequestTask.RequestType type, String url, Map<String, String> headers,
                               Map<String, String> params, boolean signed, String appKey) {
        // setHeaders returns the task, so it chains. GET calls pass null headers here.
        HttpRequestTask task = new HttpRequestTask(type, params).setHeaders(headers);
        if (signed) {
            // Only signed requests look up a key, so unsigned ones never read the session or
            // platform key.
            task.setSignatureKey(signingKey(appKey));
        }
        // Blocks the calling thread until the response arrives or the request times out.
        HttpRequestTask.StringResult result = task.executeStringSync(url);
        // A timeout or an empty body gives null before any parse is tried.
        if (result.hasTimedOut || TextUtils.isEmpty(result.response)) {
            return null;
        }
        try {
            // A body that is not a JSON object, such as "[]" or plain text, throws here; the error
            // is logged and null is returned.
            return new JSONObject(result.response);
        } catch (JSONException e) {
            BBLogger.e(e);
            return null;
        }
    }

    private static String signingKey(String appKey) {
        // An empty appKey counts as absent, so "" falls through to the session. With no current
        // session, the platform's key is used.
        if (!TextUtils.isEmpty(appKey)) return appKey;
        GGLoginSession session = GGLoginSession.getCurrentSession();
        return session != null ? session.getApplicationKey() : GGPlatform.getAppKey();
    }
}
