/*
 * Holds the OAuth authorization endpoint, the redirect URI and extra query parameters for a
 * WebView login, and can be passed between components as a Parcelable. buildAuthUrl merges the
 * stored params with scenario-dependent grant flags and fixed OAuth fields, then appends them to
 * the base URL. isValidRedirectUri recognizes the navigation that returns to the redirect URI.
 * Parceling writes the two strings, then the parameter count and each key/value pair, and Creator
 * reads them back in exactly that order.
 */
package com.ixtefen.sdk.android.login.web.model

import android.os.Parcel
import android.os.Parcelable
import com.ixtefen.sdk.android.exts.toUrlParams
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.model.LoginParams
import kotlin.jvm.JvmField

// Login configuration — configures WebView auth URL and redirect interception.
class WebAuthConfig internal constructor(
    private val baseUrl: String,
    private val redirectUri: String,
    private val params: Map<String, String>,
) : Parcelable {

    /**
     * The fixed keys are assigned after the stored params, so they replace any stored entry with
     * the same name.
     */
    private fun buildUrlParams(params: LoginParams): String {
        // A copy: the config's own params stay as given for the next URL
        val editableParams = this.params.toMutableMap()
        val loginScenario = LoginScenario.from(params)
        // The NORMAL scenario sets only create_grant=true. Any other scenario sets
        // create_grant=false and adds grant=true.
        if (loginScenario == LoginScenario.NORMAL) {
            editableParams["create_grant"] = "true"
        } else {
            editableParams["create_grant"] = "false"
            editableParams["grant"] = "true"
        }
        editableParams["login_scenario"] = loginScenario.value
        editableParams["redirect_uri"] = redirectUri
        editableParams["response_type"] = "code"
        return editableParams.toUrlParams()
    }

    // Returns the full OAuth authorization URL to load in WebView.
// [loginParams] selects the login scenario.
    fun buildAuthUrl(loginParams: LoginParams): String {
        return baseUrl + buildUrlParams(loginParams)
    }

    // Checks whether a WebView URL starts with the OAuth redirect URI, meaning OAuth completed.
    fun isValidRedirectUri(url: String): Boolean {
        // An empty redirect URI would match every URL through startsWith, so it is rejected first.
        // Matching is by prefix, so a redirect carrying appended query parameters still matches.
        return redirectUri.isNotEmpty() && url.startsWith(redirectUri)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(baseUrl)
        dest.writeString(redirectUri)
        // The count is written before the pairs so that createFromParcel knows how many key/value
        // strings to read.
        dest.writeInt(params.size)
        params.forEach {
            dest.writeString(it.key)
            dest.writeString(it.value)
        }
    }

    internal class Creator : Parcelable.Creator<WebAuthConfig> {
        override fun createFromParcel(source: Parcel): WebAuthConfig {
            val baseUrl = requireNotNull(source.readString())
            val redirectUri = requireNotNull(source.readString())
            // Reads exactly that many key/value pairs. A null string makes requireNotNull throw
            // IllegalArgumentException.
            val params =
                List(requireNotNull(source.readInt())) { requireNotNull(source.readString()) to requireNotNull(source.readString()) }
                    .associate { it.first to it.second }
            return WebAuthConfig(
                baseUrl = baseUrl,
                redirectUri = redirectUri,
                params = params,
            )
        }

        override fun newArray(size: Int): Array<WebAuthConfig?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable mechanism looks
         * up by that name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<WebAuthConfig> = Creator()
    }
}
