/*
 * Runs LINE login. authorize builds a LINE login intent from the channel id and scope list, then
 * launches it through a launcher registered on the given ActivityResultCaller. The result comes
 * back to onActivityResult on this same object. A success carrying a non-empty access token is
 * handed to the inherited exchangeToken. requestExchangeToken forwards that token to the server
 * exchange in LineLoginApi. Every other outcome is reported as a Result.Failure through the
 * inherited callback; if that callback is null, the result is dropped.
 */
package com.ixtefen.sdk.android.login.line

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.launchSafely
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.handler.ThirdPartyAuthHandler
import com.ixtefen.sdk.android.login.line.api.LineLoginApi
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.Scope
import com.linecorp.linesdk.auth.LineAuthenticationParams

internal class LineAuthHandler(
    private val activity: Activity,
    activityResultCaller: ActivityResultCaller
) : ThirdPartyAuthHandler(activity), ActivityResultCallback<ActivityResult> {

    override val platformType = 6

    /**
     * Registration happens in the constructor because AndroidX requires registerForActivityResult
     * to be called before the caller reaches STARTED; building this handler later throws.
     */
    private val launcher: ActivityResultLauncher<Intent> =
        activityResultCaller.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this)

    override fun authorize(loginParams: LoginParams) {
        val loginIntent = com.linecorp.linesdk.auth.LineLoginApi.getLoginIntent(
            activity,
            MetaDataProvider.lineChannelId,
            LineAuthenticationParams
                .Builder()
                .scopes(listOf(Scope.PROFILE)).build()
        )
        // A successful launch reports nothing here and waits for onActivityResult; only a launch
        // Failure is passed straight to the callback.
        val result = launchSafely(launcher, loginIntent)
        if (result is Result.Failure) {
            callback?.onResult(result)
        }
    }

    override suspend fun requestExchangeToken(
        params: StringTokenParams,
        createGrant: Boolean,
        scenario: LoginScenario,
    ): Result<AuthTokenResponse> {
        // The scenario's value string is sent as login_scenario; the remaining form fields are
        // filled in by LineLoginApi.
        return LineLoginApi.exchangeLineToken(params.token, createGrant, scenario.value)
    }

    /**
     * Each call builds a new LineUnAuthHandler and returns its logout result.
     */
    override suspend fun clearThirdPartySession() = LineUnAuthHandler().unAuthorize()

    override fun onActivityResult(activityResult: ActivityResult) {
        val loginResult =
            com.linecorp.linesdk.auth.LineLoginApi.getLoginResultFromIntent(activityResult.data)
        when (loginResult.responseCode) {
            LineApiResponseCode.SUCCESS -> {
                val token = loginResult.lineCredential?.accessToken?.tokenString
                // A SUCCESS code can still lack a credential, an access token or token text; each
                // of these is reported as INVALID_TOKEN and is never exchanged.
                if (token.isNullOrEmpty()) {
                    Logger.d("Line access token is null or empty")
                    Result.Failure(
                        LoginError.INVALID_TOKEN.withCauseMessage("Line access token is null or empty")
                    ).let {
                        callback?.onResult(it)
                    }
                } else {
                    Logger.d("line login success")
                    exchangeToken(token)
                }
            }

            // An authentication agent error is treated like a cancel and becomes USER_CANCELLED
            // with no cause message.
            LineApiResponseCode.AUTHENTICATION_AGENT_ERROR,
            LineApiResponseCode.CANCEL -> {
                Logger.d("Line login canceled")
                Result.Failure(
                    CommonError.USER_CANCELLED.withCauseMessage(null)
                ).let {
                    callback?.onResult(it)
                }
            }

            else -> {
                // Every other response code ends up here, and the string form of errorData becomes the
                // LOGIN_FAILED cause message.
                val errorMsg = loginResult.errorData.toString()
                Logger.d("Line login failed: $errorMsg")
                Result.Failure(LoginError.LOGIN_FAILED.withCauseMessage(errorMsg)).let {
                    callback?.onResult(it)
                }
            }
        }
    }
}
