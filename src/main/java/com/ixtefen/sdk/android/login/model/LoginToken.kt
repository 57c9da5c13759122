/*
 * A signed-in account's token as the SDK's callers see it, and the SDK's own AuthToken behind it:
 * access and refresh tokens with their expiry times (seconds), checked before use.
 */
package com.ixtefen.sdk.android.login.model

import java.io.Serializable
import java.util.concurrent.TimeUnit

interface LoginToken {
    val loginPlatform: Int
    val openId: String?
    val accessToken: String
    val primaryPlatform: Int
}

data class AuthToken(
    override val accessToken: String,
    val refreshToken: String?,
    override val openId: String?,
    override val loginPlatform: Int,
    override val primaryPlatform: Int,
    val expiryTime: Long,
    val refreshExpiryTime: Long,
    var lastInspectTimeInSeconds: Long = 0,
) : LoginToken, Serializable {

    /** An access token is valid while it is not empty and its expiry time lies ahead. */
    fun isValid(): Boolean = accessToken.isNotEmpty() && expiryTime > nowInSeconds()

    val isRefreshTokenExpired: Boolean
        get() = refreshExpiryTime <= nowInSeconds()

    fun resetLastInspectTime(): AuthToken = copy(lastInspectTimeInSeconds = nowInSeconds())

    private fun nowInSeconds() = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
}
