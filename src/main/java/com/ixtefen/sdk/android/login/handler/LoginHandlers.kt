/*
 * The parts a login platform is made of: the handler that signs in, the one that signs out of the
 * platform, the token refresher and the token owner, and the handler a web page's secondary login runs.
 */
package com.ixtefen.sdk.android.login.handler

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession

interface ILoginAuthHandler {
    fun authorize(loginParams: LoginParams)
}

interface LoginUnAuthHandler {
    suspend fun unAuthorize(): Boolean
}

interface LoginTokenRefresher {
    fun refreshToken(session: LoginSession, loginParams: LoginParams, callback: Callback<AuthToken>)
}

/** A platform's own token, held beside the SDK's. */
interface LoginTokenOwner

interface SecondaryLoginAuthHandler {
    val platformType: Int
    fun authorize(loginParams: LoginParams)
}

/** Exchanges a platform's token string for the SDK's token. */
abstract class ThirdPartyAuthHandler(activity: Activity) :
    BaseThirdPartyAuthHandler<ThirdPartyAuthHandler.StringTokenParams>(activity) {

    class StringTokenParams(val token: String) : TokenParams {
        override fun isValid() = token.isNotEmpty()
    }

    fun exchangeToken(token: String) = exchangeToken(StringTokenParams(token))

    abstract override suspend fun requestExchangeToken(
        params: StringTokenParams,
        createGrant: Boolean,
        scenario: LoginScenario,
    ): Result<AuthTokenResponse>
}
