package com.zalsabex.sdk.pgs;

import android.app.Activity;

import bolts.c;
import bolts.g;
import bolts.h;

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
    public static g<SaveTokenResponse> saveToken(Activity activity, c cancellationToken) {
        // Both the access token and the recall session id are needed; the list order fixes their
        // positions, so the access token is at index 0 and the recall session id is at index 1.
        return g.b(Arrays.asList(getCurrentSessionAccessToken(cancellationToken), getRecallSessionId(activity, cancellationToken))).d(t -> {
            // [access token, recall session id]
            List<String> result = t.e();
            return AuthService.uploadPGSSessionId(result.get(0), result.get(1));
        });
    }

    public static g<RecallTokenResponse> recallToken(Activity activity, c cancellationToken) {
        return getRecallSessionId(activity, cancellationToken).d(t -> {
            String recallSessionId = t.e();
            return AuthService.recallPGSSessionToken(recallSessionId);
        });
    }

    /**
     * Fails the returned task unless sign-in succeeds and also reports an authenticated user, so a
     * successful call with an unauthenticated result still counts as failure.
     */
    private static g<Void> signIn(Activity activity, c cancellationToken) {
        return g.b(() -> PlayGames.getGamesSignInClient(activity), cancellationToken).d(t -> {
            h<Void> taskCompletionSource = new h<>();
            t.e().signIn().addOnCompleteListener(it -> {
                // The result is read only after isSuccessful, so a failed sign-in never reaches
                // getResult.
                boolean isAuthenticated = it.isSuccessful() && it.getResult().isAuthenticated();
                if (!isAuthenticated) {
                    taskCompletionSource.b(new IllegalStateException("Authenticate failed"));
                } else {
                    taskCompletionSource.b((Void) null);
                }
            });
            return taskCompletionSource.a();
        });
    }

    /**
     * Sign-in runs first, because recall access is requested only once sign-in has succeeded.
     */
    private static g<String> getRecallSessionId(Activity activity, c cancellationToken) {
        return signIn(activity, cancellationToken).d(t -> {
            h<String> taskCompletionSource = new h<>();
            PlayGames.getRecallClient(activity).requestRecallAccess().addOnCompleteListener(it -> {
                if (it.isSuccessful()) {
                    RecallAccess recallAccess = it.getResult();
                    String sessionId = recallAccess.getSessionId();
                    taskCompletionSource.b(sessionId);
                } else {
                    Exception err = it.getException();
                    // When Play Games gives no exception, a fixed message is used so the failure
                    // still carries text.
                    taskCompletionSource.b(new IllegalArgumentException(err != null ? err.getMessage() : "retrieve session id failed"));
                }
            });
            return taskCompletionSource.a();
        });
    }

    private static g<String> getCurrentSessionAccessToken(c cancellationToken) throws RuntimeException {
        return g.a(() -> {
            // The app id check comes first, so a missing configuration fails before the session is
            // read.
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
            // A missing session and a session without a token both end here, with the token error
            // code as the message.
            throw new IllegalArgumentException(GGErrorCode.GOP_ERROR_TOKEN.getStringValue());
        }, cancellationToken);

    }
}
