/*
 * Public entry points that run the save and recall flows in PgsController and deliver the outcome
 * to a caller callback on the UI thread. A separate step stores a recalled session and may log in
 * with it. Each request ties a cancellation token source to the activity and wraps the callback in
 * CallbackWrapper. The wrapper drops the callback if the activity is destroyed, and after
 * delivering a result it releases the lifecycle monitor and the token source.
 */
package com.zalsabex.sdk.pgs;

import android.app.Activity;

import bolts.Continuation;
import bolts.Task;

import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.cache.SharedPrefStorage;
import com.zalsabex.sdk.data.AuthToken;
import com.zalsabex.sdk.data.TokenProvider;
import com.zalsabex.sdk.helper.ActivityCancellationTokenSource;
import com.zalsabex.sdk.helper.ActivityUtil;
import com.zalsabex.sdk.helper.BBLogger;
import com.zalsabex.sdk.helper.Helper;
import com.zalsabex.sdk.networking.model.RecallToken;
import com.zalsabex.sdk.networking.model.RecallTokenResponse;
import com.zalsabex.sdk.networking.model.SaveTokenResponse;
import com.ixtefen.android.model.Result;
import com.ixtefen.pay.android.GGErrorCode;

/**
 * Play Games Services related features.
 * A Google Play Games app id must be configured, otherwise the requests fail.
 */
public final class PlayGamesService {
    /**
     * Not instantiable. Every member is static.
     */
    private PlayGamesService() {
    }

    /**
     * Saves the current user session to Play Game Services
     *
     * @param activity the current activity
     * @param callback callback function
     */
    public static void save(Activity activity, GGPlatform.Callback<Result<SaveTokenResponse>> callback) {
        ActivityCancellationTokenSource cts = ActivityCancellationTokenSource.of(activity);
        // continueWith runs whether the task succeeded, faulted or was cancelled.
        // Task.UI_THREAD_EXECUTOR makes the wrapper, and so the callback, run on the main thread.
        PgsController.saveToken(activity, cts.getToken()).continueWith(new CallbackWrapper<>(activity, callback, cts), Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Retrieve the user session from Play Game Services
     * @param activity the current activity
     * @param callback callback function
     */
    public static void recall(Activity activity, GGPlatform.Callback<Result<RecallTokenResponse>> callback) {
        ActivityCancellationTokenSource cts = ActivityCancellationTokenSource.of(activity);
        PgsController.recallToken(activity, cts.getToken()).continueWith(new CallbackWrapper<>(activity, callback, cts), Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Stores the recalled user session and logs in with it
     *
     * @param activity           your current activity
     * @param token              the user session
     * @param sessionCallback    callback function to handle callback-ed result
     */
    public static void restoreToken(Activity activity, RecallToken token, GGLoginSession.SessionCallback sessionCallback) {
        AuthToken authToken = new AuthToken(
                token.getAccessToken(),
                TokenProvider.getTokenProviderFromPlatform(token.getPlatform()),
                token.getPlatform()
        );

        authToken.setOpenId(token.getOpenId());
        // The expiry time is cast to int, so only values within int range are stored unchanged.
        authToken.setExpiryTimestamp((int) token.getExpiryTime());
        authToken.setLastInspectTime(Helper.getTimeNow());

        // The token is written to shared preferences first, whether or not a login follows.
        new SharedPrefStorage(GGPlatform.getApplicationContext()).putToken(authToken);
        // Login starts only when getLastLoginSession returns true. Otherwise the token is stored
        // and sessionCallback is never invoked here.
        if (GGPlatform.getLastLoginSession(activity)) {
            GGPlatform.login(activity, sessionCallback);
        }
    }

    /**
     * Turns a finished task into a Result for the caller's callback, and owns the cleanup of the
     * activity-bound helpers created for that request.
     */
    private static class CallbackWrapper<T> implements Continuation<T, Void> {
        private GGPlatform.Callback<Result<T>> callback;
        private ActivityCancellationTokenSource activityCancellationTokenSource;
        private ActivityUtil.ActivityLifecycleMonitor activityLifecycleMonitor;

        public CallbackWrapper(Activity activity, GGPlatform.Callback<Result<T>> callback, ActivityCancellationTokenSource activityCancellationTokenSource) {
            this.callback = callback;
            this.activityCancellationTokenSource = activityCancellationTokenSource;
            // Clearing the callback on destroy means a result that arrives after the activity is
            // gone is dropped, not delivered.
            this.activityLifecycleMonitor = ActivityUtil.doOnDestroy(activity, () -> {
                this.callback = null;
            });
        }

        @Override
        public Void then(Task<T> task) throws Exception {
            // Reads the field once, so the null check and the later call use the same reference.
            GGPlatform.Callback<Result<T>> callback = this.callback;
            if (callback == null) return null;
            Result<T> result;

            // A cancelled task is not faulted, so it takes the success branch and the result wraps
            // whatever getResult returns for it.
            if (task.isFaulted()) {
                Exception err = task.getError();
                BBLogger.d(err != null ? err.getMessage() : "Unknown error occurred");
                // Every fault, whatever its cause, is reported with USER_CANCELLED, with the
                // original exception attached when there is one.
                result = Result.failure(GGErrorCode.USER_CANCELLED, err != null ? err : new Exception("Unknown error occurred"));
            } else {
                result = Result.success(task.getResult());
            }

            callback.onPluginResult(result);
            // Cleanup happens only after the callback returns. Nulling the fields afterwards
            // leaves the wrapper holding no reference to these helpers.
            activityLifecycleMonitor.tryRelease();
            activityLifecycleMonitor = null;
            activityCancellationTokenSource.tryRelease();
            activityCancellationTokenSource = null;
            return null;
        }
    }
}
