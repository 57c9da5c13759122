/*
 * Swaps the session's refresh token for a new auth token and reports the result to the given
 * callback. Missing, empty or expired refresh tokens fail synchronously, before any coroutine
 * starts. Otherwise the `LoginApi` call runs on IO inside the supplied scope, and the response is
 * converted with the login's platform type.
 */
package com.ixtefen.sdk.android.login.handler

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.api.LoginApi
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.model.toAuthToken

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DefaultLoginTokenRefresher(
    coroutineScope: CoroutineScope
) : LoginTokenRefresher, CoroutineScope by coroutineScope {
    override fun refreshToken(
        session: LoginSession,
        loginParams: LoginParams,
        callback: Callback<AuthToken>
    ) {
        // A session without a token fails immediately with `REFRESH_TOKEN_FAILED`.
        val currentToken = session.token ?: run {
            callback.onResult(Result.Failure(LoginError.REFRESH_TOKEN_FAILED.withCauseMessage(null)))
            return
        }

        val refreshToken = currentToken.refreshToken

        if (refreshToken.isNullOrEmpty() || currentToken.isRefreshTokenExpired) {
            callback.onResult(
                Result.Failure(
                    LoginError.REFRESH_TOKEN_FAILED
                        .withCauseMessage(message = "Refresh token is empty or expired")
                        .withCauseMessage(null)
                )
            )
            return
        }
        // The network call runs on IO while the callback is always invoked from the main
        // dispatcher.
        launch(Dispatchers.Main.immediate) {
            val newTokenResult = withContext(MSDKDispatchers.IO) {
                LoginApi.refreshToken(refreshToken)
            }
            // The API's own error is dropped here; every network failure is reported as
            // `REFRESH_TOKEN_FAILED`.
            if (newTokenResult is Result.Failure) {
                callback.onResult(
                    Result.Failure(
                        LoginError.REFRESH_TOKEN_FAILED.withCauseMessage(null)
                    )
                )
                return@launch
            }
            val authTokenResult = (newTokenResult as Result.Success<AuthTokenResponse>).data.toAuthToken(
                loginParams.platformType,
                LoginError.REFRESH_TOKEN_FAILED
            )
            // A successful token is stamped with the current time in whole seconds, truncated. For
            // example, 5_400_999 ms becomes 5_400.
            if (authTokenResult is Result.Success) {
                authTokenResult.data.lastInspectTimeInSeconds =
                    TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
                callback.onResult(Result.Success(authTokenResult.data))
            }
            // Only one of the two branches runs, so the callback fires exactly once per refresh.
            if (authTokenResult is Result.Failure) {
                callback.onResult(
                    Result.Failure(
                        authTokenResult.error.withCauseMessage(null)
                    )
                )
            }
        }
    }

}
