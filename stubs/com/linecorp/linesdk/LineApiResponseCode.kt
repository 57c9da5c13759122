/*
 * Stand-in for the LINE SDK (a sign-in service, not rebuilt): response codes, scopes, results and the
 * API client. The LINE app is not on this machine: a login answers cancel, logout answers success.
 */
package com.linecorp.linesdk

enum class LineApiResponseCode { SUCCESS, CANCEL, AUTHENTICATION_AGENT_ERROR, SERVER_ERROR, NETWORK_ERROR, INTERNAL_ERROR }

class Scope private constructor(val code: String) {
    companion object {
        @JvmField
        val PROFILE = Scope("profile")
    }
}

class LineApiError(val message: String?) {
    override fun toString() = "LineApiError{message='$message'}"
}

class LineAccessToken(val tokenString: String)

class LineCredential(val accessToken: LineAccessToken)

class LineApiResponse<R>(val responseCode: LineApiResponseCode, val responseData: R?) {
    val isSuccess: Boolean get() = responseCode == LineApiResponseCode.SUCCESS
}
