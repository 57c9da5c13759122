/*
 * Where web logins go: the account server's sign-in page (on the OAuth host, ending in "?" for the
 * parameters that WebAuthConfig appends) and the URI it sends the browser back to, which the app's
 * LoginProxyActivity receives (manifest intent filter).
 */
package com.ixtefen.sdk.android.login

import com.ixtefen.sdk.android.http.ApiHostManager
import com.ixtefen.sdk.android.http.ApiHostType

object LoginConstants {
    const val REDIRECT_URL = "msdkauth://auth/"

    val WEB_AUTH_URL: String
        get() = ApiHostManager.getHost(ApiHostType.OAUTH).baseUrl().trimEnd('/') + "/oauth/login?"
}
