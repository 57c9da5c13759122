/*
 * The account server's token answers (Gson) and their conversion to an AuthToken: an answer that
 * carries an error, or no access token, fails with the error the reason maps to (else failErr).
 */
package com.ixtefen.sdk.android.login.model

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.api.TokenErrorReason
import com.ixtefen.sdk.android.login.api.TokenErrorTypeAdapter
import com.ixtefen.sdk.android.model.MSDKError

/**
 * Any response whose "error" may be a string or an object. The adapter reduces it to one string.
 */
open class HandleErrorResponse {
    @SerializedName("error")
    @JsonAdapter(TokenErrorTypeAdapter::class)
    var error: String? = null
}

class AuthTokenResponse : HandleErrorResponse() {
    @SerializedName("access_token") var accessToken: String? = null
    @SerializedName("refresh_token") var refreshToken: String? = null
    @SerializedName("open_id") var openId: String? = null
    @SerializedName("platform") var platform: Int? = null
    /**
     * When absent, toAuthToken uses the login platform as the primary platform.
     */
    @SerializedName("main_platform") var mainPlatform: Int? = null
    /**
     * Missing times read as 0, which AuthToken treats as already expired.
     */
    @SerializedName("expiry_time") var expiryTime: Long = 0
    @SerializedName("refresh_expiry_time") var refreshExpiryTime: Long = 0
}

class LoginPlatformResponse {
    @SerializedName("platforms")
    var platforms: List<Int> = emptyList()
}

/**
 * The error is checked before the access token. "invalid_grant" fails with
 * ACCESS_TOKEN_INVALID_GRANT and cause "invalid_grant", while an unknown reason fails with
 * failErr. loginPlatform comes from the platform argument.
 */
fun AuthTokenResponse.toAuthToken(platform: Int, failErr: MSDKError): Result<AuthToken> {
    val reason = error
    if (!reason.isNullOrEmpty()) {
        return Result.Failure(TokenErrorReason.toError(reason, failErr).withCauseMessage(reason))
    }
    val token = accessToken
    // An empty access token counts as missing.
    if (token.isNullOrEmpty()) {
        return Result.Failure(failErr.withCauseMessage("no access token"))
    }
    return Result.Success(
        AuthToken(
            accessToken = token,
            refreshToken = refreshToken,
            openId = openId,
            loginPlatform = platform,
            primaryPlatform = mainPlatform ?: platform,
            expiryTime = expiryTime,
            refreshExpiryTime = refreshExpiryTime,
        )
    )
}

/**
 * Gives Java callers a plain static form of the same conversion.
 */
@JvmName("toAuthTokenOf")
fun toAuthToken(response: AuthTokenResponse, platform: Int, failErr: MSDKError): Result<AuthToken> =
    response.toAuthToken(platform, failErr)
