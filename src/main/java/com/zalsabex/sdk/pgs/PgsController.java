/*
 * Chains Play Games sign-in, recall-session lookup and backend calls into Bolts tasks. saveToken
 * looks up the current login's access token on a background thread while it signs in and requests
 * recall access, then uploads both values together. recallToken only signs in, fetches the recall
 * session id and asks the backend for the session tied to it. Google Play Services completion
 * listeners are bridged to Bolts through TaskCompletionSource, so a failure at any step faults the
 * returned task and the onSuccessTask steps after it are skipped.
 */
package com.zalsabex.sdk.pgs;

import android.app.Activity;

import bolts.CancellationToken;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.data.AuthToken;
import com.zalsabex.sdk.helper.Helper;
import com.zalsabex.sdk.networking.model.RecallTokenResponse;
import com.zalsabex.sdk.networking.model.SaveTokenResponse;
import com.zalsabex.sdk.networking.service.AuthService;
import com.ixtefen.pay.android.GGErrorCode;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.RecallAccess;

import java.util.Arrays;
import java.util.List;

public class PgsController {
    public static Task<SaveTokenResponse> saveToken(Activity activity, CancellationToken cancellationToken) {
        // whenAllResult keeps the order of the input list. If either task faults, the combined
        // task faults and no upload is made.
        return Task.whenAllResult(Arrays.asList(getCurrentSessionAccessToken(cancellationToken), getRecallSessionId(activity, cancellationToken))).onSuccessTask(t -> {
            // [access token, recall session id]
            List<String> result = t.getResult();
            return AuthService.uploadPGSSessionId(result.get(0), result.get(1));
        });
    }

    public static Task<RecallTokenResponse> recallToken(Activity activity, CancellationToken cancellationToken) {
        return getRecallSessionId(activity, cancellationToken).onSuccessTask(t -> {
            String recallSessionId = t.getResult();
            return AuthService.recallPGSSessionToken(recallSessionId);
        });
    }

    private static Task<Void> signIn(Activity activity, CancellationToken cancellationToken) {
        // The sign-in client is fetched inside Task.call with the cancellation token, so a token
        // that is already cancelled gives a cancelled task before sign-in starts.
        return Task.call(() -> PlayGames.getGamesSignInClient(activity), cancellationToken).onSuccessTask(t -> {
            TaskCompletionSource<Void> taskCompletionSource = new TaskCompletionSource<>();
            t.getResult().signIn().addOnCompleteListener(it -> {
                // A sign-in that completes but reports not authenticated fails just like an
                // unsuccessful one. The short-circuit means getResult is only read after
                // isSuccessful.
                boolean isAuthenticated = it.isSuccessful() && it.getResult().isAuthenticated();
                if (!isAuthenticated) {
                    taskCompletionSource.setError(new IllegalStateException("Authenticate failed"));
                } else {
                    taskCompletionSource.setResult((Void) null);
                }
            });
            return taskCompletionSource.getTask();
        });
    }

    private static Task<String> getRecallSessionId(Activity activity, CancellationToken cancellationToken) {
        return signIn(activity, cancellationToken).onSuccessTask(t -> {
            TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>();
            // This runs only after sign-in succeeded, because onSuccessTask skips faulted or
            // cancelled tasks.
            PlayGames.getRecallClient(activity).requestRecallAccess().addOnCompleteListener(it -> {
                if (it.isSuccessful()) {
                    RecallAccess recallAccess = it.getResult();
                    String sessionId = recallAccess.getSessionId();
                    taskCompletionSource.setResult(sessionId);
                } else {
                    Exception err = it.getException();
                    // Keeps the Play Services error message, or uses fixed text when the task
                    // carries no exception.
                    taskCompletionSource.setError(new IllegalArgumentException(err != null ? err.getMessage() : "retrieve session id failed"));
                }
            });
            return taskCompletionSource.getTask();
        });
    }

    private static Task<String> getCurrentSessionAccessToken(CancellationToken cancellationToken) throws RuntimeException {
        // Runs on the background executor and does no network work. It only reads the login
        // session already held in memory.
        return Task.callInBackground(() -> {
            // Fails before touching the session when no Google Play Games app id is configured.
            if (!Helper.hasGooglePlayGameAppId(GGPlatform.getApplicationContext())) {
                throw new IllegalArgumentException("Invalid Google Play Games app id");
            }

            GGLoginSession session = GGLoginSession.getCurrentSession();
            if (session != null) {
                AuthToken token = session.getTokenValue();
                if (token != null) {
                    return token.getAuthToken();
                }
            }
            // Reached both when there is no current session and when the session holds no token.
            throw new IllegalArgumentException(GGErrorCode.GOP_ERROR_TOKEN.getStringValue());
        }, cancellationToken);

    }
}
