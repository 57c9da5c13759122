/*
 * Signs the user in to Google Play Games and trades the resulting server auth code for an SDK
 * access token. startAuth sets up the sign-in client and checks the request and app id. It then
 * asks whether the player is already authenticated, going straight to requestAuthToken if so and
 * through an interactive signIn first if not. requestAuthToken requests a one-time server code
 * with the configured client id, and exchangeTokenFromGOP sends that code to AuthService and
 * builds an AuthClient.Result from the reply. Each asynchronous outcome ends in onResult, and the
 * later steps rely on gamesSignInClient having been set by startAuth.
 */
package com.zalsabex.sdk;

import android.content.Intent;
import android.text.TextUtils;

import com.zalsabex.sdk.data.AuthToken;
import com.zalsabex.sdk.data.TokenProvider;
import com.zalsabex.sdk.helper.BBLogger;
import com.zalsabex.sdk.helper.Helper;
import com.zalsabex.sdk.networking.model.ExchangeTokenResp;
import com.zalsabex.sdk.networking.service.AuthService;
import com.ixtefen.pay.android.GGErrorCode;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;

public class PlayGamesAuthRequestHandler extends AuthRequestHandler {

    /**
     * Reassigned on every startAuth call; signIn and requestAuthToken read it from task callbacks,
     * so startAuth must have run first.
     */
    private GamesSignInClient gamesSignInClient; // client used to access Play Games sign-in

    protected PlayGamesAuthRequestHandler(AuthClient client) {
        super(client);
        this.defaultProvider = TokenProvider.PLAY_GAMES;
    }

    @Override
    boolean startAuth(AuthClient.AuthClientRequest request) {

        // SDK initialization and client creation happen before the null and app id checks, so they
        // still run when startAuth then returns false.
        PlayGamesSdk.initialize(client.getContext());

        gamesSignInClient =
                PlayGames.getGamesSignInClient(client.getActivity());

        BBLogger.d("start Google Play Games Auth");

        // A false return only reports that auth did not start; nothing is sent to the listener in
        // this case.
        if (request == null){
            return false;
        }

        if (!Helper.hasGooglePlayGameAppId(client.getContext())) {
            BBLogger.d("Invalid Google Play Games app id");
            return false;
        }

        // startAuth returns true at once and the real outcome arrives later through the listener.
        // A failed isAuthenticated task counts as not authenticated and falls back to interactive
        // sign-in.
        gamesSignInClient
                .isAuthenticated().addOnCompleteListener(
                        task-> {
                            boolean isAuthenticated =
                                    (task.isSuccessful() &&
                                            task.getResult().isAuthenticated());

                            if (isAuthenticated) {
                                requestAuthToken();
                            } else {
                                signIn();
                            }
                        });
        return true;
    }


    private void signIn() {
        // Sign in to Google Play Services.
        BBLogger.d("Request Play Games sign in");

        gamesSignInClient
                .signIn().addOnCompleteListener(
                        task -> {
                            // Short-circuit && keeps task.getResult() from being read unless the
                            // task succeeded.
                            boolean isAuthenticated =
                                    (task.isSuccessful() &&
                                            task.getResult().isAuthenticated());

                            if (isAuthenticated) {
                                requestAuthToken();
                            } else {
                                BBLogger.e(task.getException());
                                onError("Failed to sign in Play Games, reason: " + getErrorMessage(task.getException()));
                            }
                        });
    }

    private void requestAuthToken() {

        String googlePlayGamesClientId = Helper.getGooglePlayGamesClientId(client.getContext());

        // A null or empty client id ends the flow with an error result before any request is made.
        if (TextUtils.isEmpty(googlePlayGamesClientId)) {
            BBLogger.e("Invalid Google Play Games Client ID");
            onError("Failed to get Play Games OAuth token, reason: invalid Google Play Games Client ID");
            return;
        }

        /* 
        The Server Auth Code is a one-time code that is sent to the server, which 
        exchanges it for an access token.
        */

        BBLogger.d("Request Play Games OAuth token");

        // The second argument is forceRefreshToken, set to false so no refresh token is forced.
        gamesSignInClient
                .requestServerSideAccess(googlePlayGamesClientId, false)
                .addOnCompleteListener(
                        task -> {
                            if (task.isSuccessful()) {
                                String serverAuthCode = task.getResult();
                                BBLogger.d("Got google play games token");
                                exchangeTokenFromGOP(serverAuthCode);
                            } else {
                                BBLogger.e(task.getException());
                                onError("Failed to get Play Games OAuth token, reason: " + getErrorMessage(task.getException()));
                            }
                        });
    }

    private void exchangeTokenFromGOP(String serverAuthCode) {
        // Reads the client's pending request when the code arrives, not the request object passed
        // to startAuth.
        AuthClient.AuthClientRequest request = client.getPendingRequest();
        AuthService.exchangePGSToken(
                serverAuthCode,
                request.getApplicationId(),
                request.getRequestCode())
                .continueWith(task -> {
                    // A failure on any of these checks, or a null result, ends in UNKNOWN_ERROR, so
                    // the listener still gets a result.
                    if (task.isFaulted() || task.isCancelled() || !task.isCompleted() || task.getResult() == null) {
                        onResult(AuthClient.Result.createErrorResult(request, GGErrorCode.UNKNOWN_ERROR.getCode()));
                        return null;
                    }

                    ExchangeTokenResp resp = task.getResult();
                    AuthClient.Result result;

                    // Any server error code other than SUCCESS is passed through unchanged in the
                    // error result.
                    if (resp.getErrorCode() != GGErrorCode.SUCCESS.getCode()) {
                        result = AuthClient.Result.createErrorResult(request, resp.getErrorCode());

                    } else {
                        // The provider comes from the platform the server reports, not from
                        // defaultProvider.
                        AuthToken token = new AuthToken(
                                resp.getAccessToken(),
                                getTokenProviderFromPlatform(resp.getPlatform()),
                                resp.getPlatform()
                        );
                        token.setExpiryTimestamp(resp.getExpireTime());

                        result = AuthClient.Result.createTokenResult(
                                request,
                                token,
                                resp.getOpenId(),
                                resp.getPlatform());
                    }

                    onResult(result);
                    return null;

                });
    }

    private String getErrorMessage(Exception exception){
        // A null exception yields "Unknown", so the message reads like "Failed to sign in Play
        // Games, reason: Unknown".
        return  (exception != null ? exception.getMessage() : "Unknown");
    }


    private void onError(String message) {
        // Every local failure is reported with the generic ERROR code and "error" alongside the
        // readable message.
        onResult(AuthClient.Result.createErrorResult(client.getPendingRequest(), "error", message, GGErrorCode.ERROR.getCode()));
    }

    private void onResult(AuthClient.Result result) {
        // A null result hands control to client.tryHandler instead of notifying the listener.
        if (result != null) {
            client.notifyListener(result);
        } else {
            client.tryHandler();
        }
    }

    @Override
    boolean onActivityResult(int requestCode, int resultCode, Intent data, AuthClient.AuthClientRequest pendingRequest) {
        // Ignores all its arguments and returns true; this handler's flow is driven by the task
        // listeners above.
        return true;
    }
}
