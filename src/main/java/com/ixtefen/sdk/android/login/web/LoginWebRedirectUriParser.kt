/*
 * Turns a login redirect URL into an AuthToken. It reads the code query parameter, exchanges that
 * code for a token through LoginWebApi off the main thread, and converts the response. Work runs
 * in the supplied scope, so cancelling that scope abandons a pending request and its callback
 * never fires. A run that completes calls callback.onResult once, on the main thread, with either
 * the token or the first error met.
 */
package com.ixtefen.sdk.android.login.web

import android.net.Uri
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.toAuthToken
import com.ixtefen.sdk.android.login.web.api.LoginWebApi
import com.ixtefen.sdk.android.model.CommonError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginWebRedirectUriParser(coroutineScope: CoroutineScope) : CoroutineScope by coroutineScope {

    private fun parseRedirectUrl(redirectUrl: String): Result<String> {
        // A URL that Uri.parse rejects becomes INVALID_PARAMETERS with a cause message instead of
        // an exception.
        val uri = runCatching { Uri.parse(redirectUrl) }.getOrNull()
            ?: return Result.Failure(
                CommonError.INVALID_PARAMETERS.withCauseMessage("Redirect url parse failed")
            )

        val code = uri.getQueryParameter("code")
        // An empty code counts as missing, so "?code=" falls through to the error checks below.
        if (!code.isNullOrEmpty()) {
            Logger.d("parseAuthorizeUrl success")
            return Result.Success(code)
        }
        Logger.w("parseAuthorizeUrl failed", false)

        val error = uri.getQueryParameter("error")

        // Only "access_denied" maps to USER_BANNED; for example "?error=invalid_request", or no
        // error at all, yields INVALID_PARAMETERS.
        if (!error.isNullOrEmpty() && error == "access_denied") {
            return Result.Failure(LoginError.USER_BANNED)
        }

        return Result.Failure(CommonError.INVALID_PARAMETERS)
    }


    fun getToken(url: String, platformType: Int, callback: Callback<AuthToken>) {
        // Main.immediate starts without a dispatch when already on the main thread, so a parse
        // failure can reach the callback before getToken returns.
        launch(Dispatchers.Main.immediate) {
            val parseRedirectUrlResult = parseRedirectUrl(url)
            if (parseRedirectUrlResult is Result.Failure) {
                callback.onResult(Result.Failure(parseRedirectUrlResult.error))
                return@launch
            }

            // The network exchange runs on the IO dispatcher, and the coroutine then resumes on
            // main for the callback.
            val exchangeTokenResult = withContext(MSDKDispatchers.IO) {
                LoginWebApi.exchangeTokenByCode((parseRedirectUrlResult as Result.Success).data)
            }

            if (exchangeTokenResult is Result.Failure) {
                callback.onResult(Result.Failure(exchangeTokenResult.error))
                return@launch
            }

            val authToken =
                (exchangeTokenResult as Result.Success<AuthTokenResponse>).data.toAuthToken(
                    platformType, LoginError.ACCESS_TOKEN_EXCHANGE_FAILED
                )

            // The converted result is forwarded as is, whether toAuthToken produced a token or a
            // failure.
            callback.onResult(authToken)
        }
    }

}
