/*
 * Turns a third-party platform's token into an MSDK auth token and reports the outcome to
 * `callback`. Subclasses supply the network exchange and the session cleanup. `exchangeToken`
 * checks the params, then runs a coroutine in the activity's lifecycle scope that shows a loading
 * dialog, calls `requestExchangeToken` off the main thread and converts the response. Some error
 * codes make it also clear the third-party session before delivering the result.
 */
package com.ixtefen.sdk.android.login.handler

import android.app.Activity

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.toAuthToken
import com.ixtefen.sdk.android.widget.LoadingDialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The base class of all third party auth handlers.
 * This handler is responsible for exchanging authorization token from 3rd party to auth token from MSDK.
 */
abstract class BaseThirdPartyAuthHandler<T : BaseThirdPartyAuthHandler.TokenParams>(
    activity: Activity
) : LoginAuthHandler(activity), CoroutineScope by activity.lifecycleScope {

    /**
     * Identifies the platform in log lines and is passed to `toAuthToken` so the resulting token
     * carries it.
     */
    abstract val platformType: Int

    /**
     * Built on first access, which happens inside the main-thread coroutine; subclasses may
     * override it.
     */
    protected open val loadingDialog by lazy {
        LoadingDialog(activity)
    }

    /**
     * Exchange platform authToken to MSDK authToken
     *
     * In the function, we:
     * 1. call @function [requestExchangeToken] to get latest MSDK authToken
     * 2. call @function [toAuthToken] to convert MSDK token to AuthToken object
     * 3. callback MSDK authToken if success, otherwise callback error.
     */
    fun exchangeToken(tokenParams: T) {
        Logger.d("Starting Token Exchange for type $platformType")

        // Invalid params fail at once on the calling thread, without showing the dialog or
        // launching anything.
        if (!tokenParams.isValid()) {
            callback?.onResult(Result.Failure(LoginError.INVALID_TOKEN.withCauseMessage(null)))
            return
        }

        // `loginParams` must be set before this call; when it is null the method returns with no
        // callback.
        val params = loginParams ?: return
        // `Main.immediate` runs without a dispatch hop when already on the main thread, so the
        // dialog is shown right away and the callback is delivered on main.
        launch(Dispatchers.Main.immediate) {
            val scenario = LoginScenario.from(params)
            // The grant flag is true only for the NORMAL scenario; every other scenario sends
            // false.
            val grant = scenario == LoginScenario.NORMAL
            loadingDialog.showSafely(cancelable = true)
            val tokenResult = withContext(MSDKDispatchers.IO) {
                Logger.d("Type $platformType login exchange token")
                requestExchangeToken(tokenParams, grant, scenario)
            }
            // The dialog is dismissed on every path before the callback fires, so the receiver
            // never sees it still showing.
            if (tokenResult is Result.Failure) {
                loadingDialog.dismiss()
                callback?.onResult(
                    Result.Failure(tokenResult.error.withCauseMessage(null))
                )
                return@launch
            }
            // The cast relies on the earlier Failure branch having returned.
            // `ACCESS_TOKEN_EXCHANGE_FAILED` is the error `toAuthToken` is given for a response it
            // cannot convert.
            val authTokenResult = (tokenResult as Result.Success<AuthTokenResponse>)
                .data
                .toAuthToken(platformType, LoginError.ACCESS_TOKEN_EXCHANGE_FAILED)

            // Only these three errors clear the third-party session. The clear runs on IO and is
            // awaited before dismissal, and its Boolean result is ignored. Any other failure keeps
            // the session.
            if (authTokenResult is Result.Failure &&
                authTokenResult.error in listOf(
                    LoginError.ACCESS_TOKEN_INVALID_GRANT,
                    LoginError.INVALID_LOGIN_STATUS,
                    LoginError.INVALID_TOKEN
                )
            ) {
                withContext(MSDKDispatchers.IO) {
                    clearThirdPartySession()
                }
            }
            loadingDialog.dismiss()

            callback?.onResult(authTokenResult)
        }
    }

    abstract suspend fun requestExchangeToken(
        tokenParams: T,
        grant: Boolean,
        scenario: LoginScenario
    ): Result<AuthTokenResponse>

    abstract suspend fun clearThirdPartySession(): Boolean

    interface TokenParams {
        fun isValid(): Boolean
    }
}
