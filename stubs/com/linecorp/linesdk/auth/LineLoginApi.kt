/* Stand-in for the LINE SDK's login entry points (see com.linecorp.linesdk.LineApiResponseCode). */
package com.linecorp.linesdk.auth

import android.content.Context
import android.content.Intent
import com.linecorp.linesdk.LineAccessToken
import com.linecorp.linesdk.LineApiError
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.LineCredential
import com.linecorp.linesdk.Scope

class LineAuthenticationParams private constructor(val scopes: List<Scope>) {
    class Builder {
        private var scopes: List<Scope> = emptyList()
        fun scopes(scopes: List<Scope>) = apply { this.scopes = scopes }
        fun build() = LineAuthenticationParams(scopes)
    }
}

class LineLoginResult(
    val responseCode: LineApiResponseCode,
    val lineCredential: LineCredential?,
    val errorData: LineApiError,
)

object LineLoginApi {
    /** The LINE app's login screen; its answer comes back as the launched activity's result. */
    const val ACTION_LOGIN = "jp.naver.line.android.intent.action.LINELOGIN"
    private const val EXTRA_TOKEN = "line_access_token"

    @JvmStatic
    fun getLoginIntent(context: Context, channelId: String, params: LineAuthenticationParams): Intent =
        Intent(ACTION_LOGIN).setPackage("jp.naver.line.android")
            .putExtra("channel_id", channelId)
            .putExtra("scopes", params.scopes.joinToString(" ") { it.code })

    /** A result without a LINE token (the login screen was left, or never ran) is a cancel. */
    @JvmStatic
    fun getLoginResultFromIntent(intent: Intent?): LineLoginResult {
        val token = intent?.getStringExtra(EXTRA_TOKEN)
        return if (token == null) {
            LineLoginResult(LineApiResponseCode.CANCEL, null, LineApiError("login cancelled"))
        } else {
            LineLoginResult(LineApiResponseCode.SUCCESS, LineCredential(LineAccessToken(token)), LineApiError(null))
        }
    }
}
