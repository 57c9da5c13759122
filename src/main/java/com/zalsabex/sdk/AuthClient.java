/*
 * Runs one login for a game activity. startAuth stores the request and queues handlers chosen by
 * platform id, and tryHandler starts them in order until one accepts. Activity results reach the
 * running handler through onActivityResult. Handlers report back through notifyListener, which
 * clears the running handler and passes the Result to the OnLoginListener. currentHandler and
 * pendingRequest are the shared state: cancel clears both, and notifyListener clears only the
 * handler.
 */
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zalsabex.sdk.data.AuthToken;
import com.zalsabex.sdk.helper.BBLogger;
import com.ixtefen.pay.android.GGErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Runs one login: picks the handlers for the requested platform, starts them in turn, routes
 * activity results to the running one and reports the outcome to its listener.
 */
public class AuthClient {

    /**
     * Receives the outcome through notifyListener, both for success and for errors such as
     * UNSUPPORTED_API raised by tryHandler itself.
     */
    public interface OnLoginListener {
        void onLoginCompleted(Result result);
    }

    /** Starts the login screens from the game's activity. */
    public static class ActivityLauncher {
        private final Activity activity;

        /**
         * The constructor is package-private, so only classes in this package create launchers;
         * AuthClient builds one around its activity.
         */
        ActivityLauncher(Activity activity) {
            this.activity = activity;
        }

        public Context getContext() {
            return activity;
        }

        public void startActivityForResult(Intent intent, int requestCode) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    private final Activity activity;
    private final ActivityLauncher activityLauncher;
    private final OnLoginListener listener;
    /**
     * Handlers waiting to be tried; tryHandler removes them from the head, so a handler leaves the
     * list once it is tried.
     */
    private final List<AuthRequestHandler> handlers = new ArrayList<>();
    /**
     * The handler whose login is in progress, or null when none is running; onActivityResult
     * ignores results while it is null.
     */
    private AuthRequestHandler currentHandler;
    /**
     * Set by startAuth and cleared only by cancel, so it still holds the finished request after
     * notifyListener.
     */
    private AuthClientRequest pendingRequest;

    public AuthClient(Activity activity, OnLoginListener listener) {
        this.activity = activity;
        this.activityLauncher = new ActivityLauncher(activity);
        this.listener = listener;
    }

    /** Starts the login; false when no handler could start it (the listener then has an error). */
    public boolean startAuth(AuthClientRequest request) {
        // Stored before tryHandler runs, because tryHandler passes this field to each handler and
        // uses it in the error result.
        pendingRequest = request;
        // Clearing drops any handlers left over from an earlier startAuth on this client.
        handlers.clear();
        // Ids 4, 13 and 14 are the GUEST, EMAIL and PLAY_GAMES values of
        // GGLoginSession.SessionProvider; any other id, such as 3, queues nothing, and tryHandler
        // then reports UNSUPPORTED_API at once.
        switch (request.getPlatform()) {
            case 4:
                handlers.add(new GuestAuthRequestHandler(this));
                break;
            case 13:
                handlers.add(new EmailAuthRequestHandler(this));
                break;
            case 14:
                handlers.add(new PlayGamesAuthRequestHandler(this));
                break;
            default:
                break;
        }
        return tryHandler();
    }

    /** Starts the next handler; with none left, reports UNSUPPORTED_API. */
    public boolean tryHandler() {
        // A handler that returns false is dropped and the next is tried; each platform queues one
        // handler, so one refusal ends in the error below.
        while (!handlers.isEmpty()) {
            currentHandler = handlers.remove(0);
            if (currentHandler.startAuth(pendingRequest)) {
                return true;
            }
        }
        // Clearing the handler before reporting means later activity results return false instead
        // of reaching a handler that refused.
        currentHandler = null;
        notifyListener(Result.createErrorResult(pendingRequest, GGErrorCode.UNSUPPORTED_API.getCode()));
        return false;
    }

    /** The request in a returned Result, or else the pending one, goes to the running handler. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false here lets GGPlatform.handleActivityResult offer the result to the plugin
        // manager.
        if (currentHandler == null || pendingRequest == null) {
            return false;
        }
        AuthClientRequest returned = pendingRequest;
        // A null Intent or an extra that is not a Result fails the instanceof test, so the pending
        // request is used.
        Object result = data == null ? null : data.getSerializableExtra(EmailAuthActivity.RESULT_INTENT_KEY);
        if (result instanceof Result && ((Result) result).request != null) {
            returned = ((Result) result).request;
        }
        return currentHandler.onActivityResult(requestCode, resultCode, data, returned);
    }

    /**
     * After cancel both fields are null, so onActivityResult returns false until startAuth runs
     * again.
     */
    public void cancel() {
        if (currentHandler != null) {
            currentHandler.cancel();
        }
        currentHandler = null;
        pendingRequest = null;
    }

    public void notifyListener(Result result) {
        BBLogger.d("auth result " + result.resultCode);
        // Cleared before the listener runs, so a listener that calls startAuth again keeps the
        // handler that call starts.
        currentHandler = null;
        if (listener != null) {
            listener.onLoginCompleted(result);
        }
    }

    public ActivityLauncher getActivityLauncher() {
        return activityLauncher;
    }

    public AuthClientRequest getPendingRequest() {
        return pendingRequest;
    }

    public Context getContext() {
        // Returns the application context, not the activity; getActivity gives the activity
        // itself.
        return activity.getApplicationContext();
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Serializable so it can travel inside a Result put in an Intent extra.
     */
    public static class AuthClientRequest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final int requestCode;
        /**
         * A random UUID fixed when the request is built; it is serialized with the request and
         * kept across activity results.
         */
        private final String authId = UUID.randomUUID().toString();
        private final String applicationId;
        private final String applicationKey;
        private final int platform;

        public AuthClientRequest(int requestCode, String applicationId, String applicationKey, int platform) {
            this.requestCode = requestCode;
            this.applicationId = applicationId;
            this.applicationKey = applicationKey;
            this.platform = platform;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public String getAuthId() {
            return authId;
        }

        public String getApplicationId() {
            return applicationId;
        }

        public String getApplicationKey() {
            return applicationKey;
        }

        public int getPlatform() {
            return platform;
        }
    }

    public static class Result implements Serializable {
        private static final long serialVersionUID = 1L;
        public AuthToken token;
        public int resultCode;
        public String openId;
        public int platform;
        public String error;
        public String errorMessage;
        public AuthClientRequest request;

        /**
         * Same as the four-argument form with a null error and message.
         */
        public static Result createErrorResult(AuthClientRequest request, int resultCode) {
            return createErrorResult(request, null, null, resultCode);
        }

        public static Result createErrorResult(AuthClientRequest request, String error, String message, int resultCode) {
            Result result = new Result();
            result.request = request;
            result.error = error;
            result.errorMessage = message;
            result.resultCode = resultCode;
            return result;
        }

        /**
         * The token must be non-null, since its openId is set here; the Result and its token then
         * carry the same openId.
         */
        public static Result createTokenResult(AuthClientRequest request, AuthToken token, String openId, int platform) {
            Result result = new Result();
            result.request = request;
            result.token = token;
            token.setOpenId(openId);
            result.openId = openId;
            result.platform = platform;
            result.resultCode = GGErrorCode.SUCCESS.getCode();
            return result;
        }

        /**
         * Any code other than SUCCESS counts as an error, including codes a handler copies from a
         * server response.
         */
        public static boolean isError(int resultCode) {
            return resultCode != GGErrorCode.SUCCESS.getCode();
        }

        @Override
        public String toString() {
            // Lists the codes, ids and error text; the token and the request are left out.
            return "Result{resultCode=" + resultCode + ", openId=" + openId + ", platform=" + platform
                    + ", error=" + error + ", message=" + errorMessage + "}";
        }
    }
}
