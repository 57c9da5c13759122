/*
 * Binds accounts using stored tokens and the bind API. getBindingToken runs a binding login
 * through the injected login function and reads the resulting token back from shared preferences.
 * getPlatformBindingInfo asks the bind API which accounts and platforms are bound to the active
 * session. onBindGuestSuccess trades the stored guest-swap binding token and the local guest token
 * for a new active session. Tokens are kept in LoginSharedPref per login scenario, network calls
 * run on MSDKDispatchers.IO, and listener results for platform info come back on the main
 * dispatcher.
 */
package com.ixtefen.sdk.android.bind

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.bind.api.BindApi
import com.ixtefen.sdk.android.bind.listener.OnBindPlatformInfoListener
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.AccountManager
import com.ixtefen.sdk.android.login.AccountManagerInternal
import com.ixtefen.sdk.android.login.getActiveToken
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.listener.OnLoginListener
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginBindParams
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.login.model.LoginToken
import com.ixtefen.sdk.android.login.model.toAuthToken
import com.ixtefen.sdk.android.login.storage.LoginSharedPref
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The class delegates to the given scope, so launch starts its coroutines in that scope. Login
 * itself is injected as a function rather than called directly.
 */
internal class AccountBinder(
    coroutineScope: CoroutineScope,
    private val login: (LoginParams, OnLoginListener) -> Unit,
) : CoroutineScope by coroutineScope {

    /**
     * Saving a null token removes the stored token for that scenario. The method below does the
     * same for the platform-bind scenario.
     */
    fun clearGuestBindSession() {
        LoginSharedPref.build(LoginScenario.GUEST_SWAP).saveToken(null)
    }

    fun clearPlatformBindSession() {
        LoginSharedPref.build(LoginScenario.APP_PLATFORM_BIND).saveToken(null)
    }

    /**
     * The callback never gets the token from the login listener. It is loaded from the preferences
     * built for these params once the session reports TOKEN_AVAILABLE.
     */
    fun getBindingToken(params: LoginBindParams, callback: Callback<LoginToken>) {
        // platform type 0 cannot be used for binding
        if (params.platformType == 0) {
            callback.onResult(
                Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage(null))
            )
            return
        }
        login(params, object : OnLoginListener {
            override fun onSessionStatusChanged(
                status: LoginSessionStatus,
                error: MSDKError?
            ) {
                when (status) {
                    LoginSessionStatus.TOKEN_AVAILABLE -> {
                        // A stored token that fails isValid is treated the same as no token and
                        // gives INVALID_TOKEN.
                        val token = LoginSharedPref.build(params).token?.takeIf { it.isValid() }
                        if (token != null) {
                            callback.onResult(Result.Success(token))
                        } else {
                            callback.onResult(
                                Result.Failure(LoginError.INVALID_TOKEN.withCauseMessage(null))
                            )
                        }
                    }

                    // These are intermediate states, so the callback is held until a later status
                    // arrives.
                    LoginSessionStatus.CREATED,
                    LoginSessionStatus.OPENING -> {
                        // do nothing
                    }

                    else -> {
                        // Any other status is a failure. The listener's error is used when
                        // present, otherwise INVALID_LOGIN_STATUS.
                        callback.onResult(
                            Result.Failure(
                                (error ?: LoginError.INVALID_LOGIN_STATUS).withCauseMessage(null)
                            )
                        )
                    }
                }
            }
        })
    }

    fun getPlatformBindingInfo(listener: OnBindPlatformInfoListener) {
        // binding info is not available for login platform types 0 and 4
        val loginPlatformType = AccountManager.getLoginPlatformType()
        if (loginPlatformType == 0 || loginPlatformType == 4) {
            listener.onFailure(LoginError.INVALID_LOGIN_STATUS)
            return
        }
        // takeIf turns an empty string into null. After the null-or-empty check below, the smart
        // cast gives a non-null String that can be passed to the API.
        val accessToken = getActiveToken()?.accessToken.takeIf { !it.isNullOrEmpty() }
        if (accessToken.isNullOrEmpty()) {
            listener.onFailure(LoginError.INVALID_LOGIN_STATUS)
            return
        }
        // The request runs in the delegated scope, so cancelling that scope also drops the pending
        // listener call.
        launch(MSDKDispatchers.IO) {
            val result = BindApi.getPlatformBindingInfo(accessToken)
            // Both success and failure are delivered to the listener on the main thread.
            withContext(Dispatchers.Main) {
                when (result) {
                    is Result.Success -> {
                        val response = result.data
                        // A successful call can still carry an error string in its body. Any
                        // non-empty error is reported as SERVER_ERROR with that text as the cause.
                        if (response.error.isNullOrEmpty()) {
                            listener.onSuccess(response.boundedAccounts, response.availablePlatforms)
                        } else {
                            listener.onFailure(CommonError.SERVER_ERROR.withCauseMessage(response.error))
                        }
                    }

                    is Result.Failure -> {
                        listener.onFailure(result.error)
                    }
                }
            }
        }
    }

    //1. swap the binding token together with the local guest token
    //2.1 success:
    //      set the new session as active and save its token
    //      clear the binding session
    //      return the new session
    //2.2 failure:
    //      return the failure
    suspend fun onBindGuestSuccess(): Result<LoginSession> {
        //step 1
        val bindingToken = LoginSharedPref.build(LoginScenario.GUEST_SWAP).token
        if (bindingToken == null || !bindingToken.isValid()) {
            // invalid binding session, clear it and return failure
            clearGuestBindSession()
            return Result.Failure(LoginError.INVALID_TOKEN.withCauseMessage("invalid guest binding session"))
        }

        val localPref = LoginSharedPref.build()
        val localToken = localPref.token
        if (localToken == null || !localToken.isValid()) {
            // invalid local session, clear it and return failure
            localPref.saveToken(null)
            return Result.Failure(LoginError.INVALID_TOKEN.withCauseMessage("invalid guest session"))
        }

        // The refreshed inspect time is saved before the exchange, so it persists even when the
        // exchange fails.
        val updatedLocalToken = localToken.resetLastInspectTime()
        localPref.saveToken(updatedLocalToken)

        // The exchange is sent the token as it was read, not updatedLocalToken.
        val result = withContext(MSDKDispatchers.IO) {
            BindApi.exchangeGuestToken(bindingToken, localToken)
        }
        //step 2
        val finalResult: Result<AuthToken> = when (result) {
            is Result.Success -> toAuthToken(
                result.data,
                bindingToken.loginPlatform,
                LoginError.LOGIN_FAILED
            )

            is Result.Failure -> result
        }

        // toAuthToken builds the token using the binding token's loginPlatform and falls back to
        // LOGIN_FAILED. A mapped token that still fails isValid becomes an INVALID_TOKEN failure.
        val resultWithValidation = when (finalResult) {
            is Result.Success -> if (finalResult.data.isValid()) {
                Result.Success(LoginSession(finalResult.data))
            } else {
                Result.Failure(LoginError.INVALID_TOKEN.withCauseMessage("invalid response"))
            }

            is Result.Failure -> finalResult
        }

        // State changes only on success: the session becomes active, its token is saved as the
        // last login, and the guest-swap token is cleared. On failure the binding token stays in
        // storage.
        when (resultWithValidation) {
            is Result.Success -> {
                val session = resultWithValidation.data
                AccountManagerInternal.setActiveSession(session)
                AccountManagerInternal.saveLastLoginToken(session.token)
                clearGuestBindSession()
            }

            is Result.Failure -> {}
        }
        return resultWithValidation
    }
}
