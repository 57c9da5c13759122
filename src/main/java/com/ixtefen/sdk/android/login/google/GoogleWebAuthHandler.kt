/*
 * Runs a Google login in a browser custom tab and turns the redirect into a login result.
 * authorize first checks that custom tabs are available and that an activity in the app handles
 * the redirect URL, and only then opens the auth URL. The listener registered at construction
 * receives every tab outcome: a cancel becomes USER_CANCELLED, an error is passed on, and a
 * returned redirect string goes to LoginWebRedirectUriParser for a token. Every outcome is sent to
 * the inherited callback, so it is dropped if no callback is set.
 */
package com.ixtefen.sdk.android.login.google

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.web.LoginWebRedirectUriParser
import com.ixtefen.sdk.android.login.web.model.WebAuthConfig
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import com.ixtefen.sdk.android.utils.PackageManagerUtils
import com.ixtefen.sdk.android.webview.CustomTabsManager
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine work started on this handler, including through the parser that receives it, runs in
 * the activity's lifecycle scope.
 */
internal class GoogleWebAuthHandler(private val activity: Activity) : LoginAuthHandler(activity),
    LoginUnAuthHandler,
    CoroutineScope by activity.lifecycleScope {

    private val customTabsManager = CustomTabsManager(activity)

    init {
        // The listener is set once here, so it is in place before authorize can open a tab.
        customTabsManager.setListener(object : CustomTabsManager.Listener {
            override fun onCanceled() {
                callback?.onResult(Result.Failure(CommonError.USER_CANCELLED.withCauseMessage(null)))
            }

            override fun onResult(result: Result<String>) {
                when (result) {
                    is Result.Failure -> {
                        callback?.onResult(Result.Failure(result.error.withCauseMessage(null)))
                    }

                    is Result.Success -> {
                        // 8 is the platform id of the Google web login
                        LoginWebRedirectUriParser(this@GoogleWebAuthHandler).getToken(result.data, 8) {
                            callback?.onResult(it)
                        }
                    }
                }
            }
        })
    }

    private fun createWebAuthConfig(): WebAuthConfig {
        return WebAuthConfig(
            baseUrl = LoginConstants.WEB_AUTH_URL,
            redirectUri = LoginConstants.REDIRECT_URL,
            params = mapOf(
                "client_id" to MetaDataProvider.getAppId(),
                "platform" to "8"
            )
        )
    }

    private fun hasRedirectUriIntentFilter(): Boolean {
        // This is the intent a browser fires when it follows the redirect; if nothing in the app
        // matches it, the login could never come back.
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(LoginConstants.REDIRECT_URL)
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
        }
        return PackageManagerUtils.hasActivity(intent)
    }

    override fun authorize(loginParams: LoginParams) {

        // Each failed check reports UNSUPPORTED_OPERATION and returns early, so no tab is opened.
        if (!CustomTabsManager.isSupport(activity)) {
            callback?.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage("Custom tabs is not supported.")))
            return
        }

        if (!hasRedirectUriIntentFilter()) {
            callback?.onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage("Missing configuration in AndroidManifest")))
            return
        }

        // The URL carries client_id and platform plus whatever buildAuthUrl adds from loginParams.
        customTabsManager.open(createWebAuthConfig().buildAuthUrl(loginParams))
    }

    override suspend fun unAuthorize(): Boolean {
        // No session is held here, so sign-out always reports success.
        return true
    }

}
