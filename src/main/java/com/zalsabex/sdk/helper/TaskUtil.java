package com.zalsabex.sdk.helper;

import android.app.Activity;
import android.text.TextUtils;

import com.zalsabex.sdk.GGPlatform;
import com.ixtefen.android.model.Result;
import com.ixtefen.pay.android.GGErrorCode;
import com.ixtefen.pay.android.exception.InternalTaskException;

import org.json.JSONException;

import java.util.concurrent.Callable;

import bolts.Task;

/**
 * Runs SDK calls in the background and hands their Result to a callback on the UI thread.
 */
public final class TaskUtil {
    private TaskUtil() {
    }

    /**
     * The callback is not called once the activity is destroyed. An invalid token maps to GOP_ERROR_TOKEN,
     * an invalid argument to ERROR_IN_PARAMS, a network failure to NETWORK_EXCEPTION and bad JSON to
     * NETWORK_RESPONSE_PARSE_FAIL; anything else to UNKNOWN_ERROR.
     */
    public static <T> void executeAsyncAndNotifyCallback(Activity activity, GGPlatform.Callback<Result<T>> callback,
                                                         Callable<T> callable) {
        ActivityCancellationTokenSource cts = ActivityCancellationTokenSource.of(activity);
        Task.callInBackground(callable).continueWith(task -> {
            Result<T> result;
            if (task.isFaulted()) {
                Exception e = task.getError();
                BBLogger.e(e);
                result = Result.failure(toErrorCode(e), e);
            } else {
                result = Result.success(task.getResult());
            }
            if (!cts.getToken().isCancellationRequested() && callback != null) {
                callback.onPluginResult(result);
            }
            cts.tryRelease();
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    static GGErrorCode toErrorCode(Exception e) {
        if (e instanceof InternalTaskException.TokenErrorException) return GGErrorCode.GOP_ERROR_TOKEN;
        if (e instanceof InternalTaskException.IllegalArgumentException) return GGErrorCode.ERROR_IN_PARAMS;
        if (e instanceof InternalTaskException.NetworkException) return GGErrorCode.NETWORK_EXCEPTION;
        if (e instanceof InternalTaskException.JsonSerializationException) return GGErrorCode.NETWORK_RESPONSE_PARSE_FAIL;
        if (e instanceof InternalTaskException.GGErrorCodeException) return ((InternalTaskException.GGErrorCodeException) e).errorCode;
        return GGErrorCode.UNKNOWN_ERROR;
    }

    public static void requireNotEmpty(String value, String message) throws InternalTaskException {
        if (TextUtils.isEmpty(value)) {
            throw InternalTaskException.invalidArgument(message);
        }
    }

    /** Runs a parse; a JSONException becomes InternalTaskException.invalidJSON(). */
    public static <T> T parseJson(Callable<T> parser) throws Exception {
        try {
            return parser.call();
        } catch (JSONException e) {
            throw InternalTaskException.invalidJSON();
        }
    }
}
