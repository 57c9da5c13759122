/*
 * Refreshes a login by turning the current Facebook access token into an SDK auth token.
 * refreshToken decides whether the Facebook SDK must first renew its token, then passes the token
 * it ends up with to exchangeToken. exchangeToken posts that token through FacebookLoginApi on the
 * IO dispatcher and converts the response with toAuthToken. Each path through the two methods
 * reports through the caller's Callback, and failures that mark the grant or token as invalid also
 * clear the Facebook SDK's current token.
 */
package com.ixtefen.sdk.android.login.facebook

import com.facebook.AccessToken
import com.facebook.FacebookException
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.facebook.api.FacebookLoginApi
import com.ixtefen.sdk.android.login.handler.LoginTokenRefresher
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.model.toAuthToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

/**
 * Coroutines started by launch belong to the injected scope, so cancelling that scope also cancels
 * an exchange that is still in flight.
 */
internal class FacebookTokenRefresher(coroutineScope: CoroutineScope) : LoginTokenRefresher,
    CoroutineScope by coroutineScope {
    private fun exchangeToken(accessToken: AccessToken?, params: LoginParams, callback: Callback<AuthToken>) {
        // A null token fails at once with ACCESS_TOKEN_INVALID_GRANT and makes no network call,
        // whether no token was stored or the refresh callback delivered none.
        if (accessToken == null) {
            callback.onResult(Result.Failure(LoginError.ACCESS_TOKEN_INVALID_GRANT.withCauseMessage(null)))
            return
        }
        // Main.immediate starts the body without a dispatch when the caller is already on the main
        // thread, and results are delivered back on main once withContext returns.
        launch(Dispatchers.Main.immediate) {
            val exchangeResult = withContext(MSDKDispatchers.IO) {
                val loginScenario = LoginScenario.from(params)
                FacebookLoginApi.exchangeFacebookToken(
                    accessToken.token,
                    true,
                    loginScenario.value
                )
            }
            if (exchangeResult is Result.Failure) {
                callback.onResult(Result.Failure(exchangeResult.error.withCauseMessage(null)))
                return@launch
            }
            // The cast holds because the Failure branch above has already returned.
            val authTokenResult =
                (exchangeResult as Result.Success<AuthTokenResponse>).data.toAuthToken(
                    3,
                    LoginError.ACCESS_TOKEN_EXCHANGE_FAILED
                )
            if (authTokenResult is Result.Success) {
                authTokenResult.data.let {
                    val currentTimeMillis = System.currentTimeMillis()
                    // TimeUnit truncates to whole seconds, so 12 999 ms is stored as 12.
                    it.lastInspectTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(currentTimeMillis)
                    callback.onResult(Result.Success(it))
                }
            }
            if (authTokenResult is Result.Failure) {
                // Only these three errors clear the Facebook SDK token. Other failures, such as
                // ACCESS_TOKEN_EXCHANGE_FAILED, leave it stored.
                when (authTokenResult.error) {
                    LoginError.ACCESS_TOKEN_INVALID_GRANT,
                    LoginError.INVALID_LOGIN_STATUS,
                    LoginError.INVALID_TOKEN -> {
                        AccessToken.setCurrentAccessToken(null)
                    }

                    else -> {}
                }
                callback.onResult(Result.Failure(authTokenResult.error.withCauseMessage(null)))
            }
        }
    }

    /**
     * Either refreshes the Facebook token first and exchanges the refreshed one, or exchanges the
     * stored token directly. The session argument is not read here.
     */
    override fun refreshToken(
        session: LoginSession,
        loginParams: LoginParams,
        callback: Callback<AuthToken>
    ) {
        val accessToken = AccessToken.getCurrentAccessToken()
        // An expired Facebook token is refreshed before it is exchanged
        if (accessToken != null && accessToken.isExpired()) {
            AccessToken.refreshCurrentAccessTokenAsync(object : AccessToken.AccessTokenRefreshCallback {
                override fun OnTokenRefreshed(accessToken: AccessToken?) {
                    Logger.d("facebook token refreshed")
                    exchangeToken(accessToken, loginParams, callback)
                }

                override fun OnTokenRefreshFailed(ex: FacebookException?) {
                    Logger.d("facebook token refresh failed:${ex?.message ?: ""}")
                    // A failed refresh clears the stored Facebook token and reports
                    // REFRESH_TOKEN_FAILED, and no exchange is attempted.
                    AccessToken.setCurrentAccessToken(null)
                    callback.onResult(Result.Failure(LoginError.REFRESH_TOKEN_FAILED.withCauseMessage(null)))
                }
            })
        } else {
            // This branch also covers a null stored token, which exchangeToken turns into an
            // immediate failure.
            exchangeToken(accessToken, loginParams, callback)
        }
    }
}
