/*
 * Gives a page in the SDK web view a JavaScript bridge named "msdkAccount" for starting a
 * secondary login by platform number. Each call is posted to the web view's thread. There it is
 * matched to the first handler with that platform type. On a match, the web window closes with a
 * flag bundle and then authorization starts. With no match, the failure callback gets an
 * unsupported-operation error.
 */
package com.ixtefen.sdk.android.login.jsInterface

import android.os.Bundle
import android.webkit.JavascriptInterface
import com.ixtefen.sdk.android.jsInterface.JsInterface
import com.ixtefen.sdk.android.login.handler.SecondaryLoginAuthHandler
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.webview.InternalWebView

/**
 * Implementation of [JsInterface],
 * which can be used to call login method in web page.
 */
internal class LoginCoreJsInterface(
    private val webView: InternalWebView,
    private val secondaryLoginAuthHandlers: List<SecondaryLoginAuthHandler>,
    private val onFailure: (MSDKError) -> Unit,
) : JsInterface {

    companion object {
        /**
         * Bundle key set when the web view is closed to start a secondary login.
         */
        const val CLOSE_WEBVIEW_BY_SECONDARY_LOGIN = "CLOSE_WEBVIEW_BY_SECONDARY_LOGIN"
    }

    override val name: String = "msdkAccount"

    @Suppress("unused")
    @JavascriptInterface
    fun login(platformType: Int) {
        // JavascriptInterface methods run on a bridge thread rather than the UI thread; posting
        // keeps the lookup, close and authorize on the view's thread, in that order.
        webView.post {
            // If several handlers share a platform type, only the first in the list is used.
            val authHandler = secondaryLoginAuthHandlers.firstOrNull {
                it.platformType == platformType
            }
            if (authHandler != null) {
                val bundle = Bundle().apply {
                    putBoolean(CLOSE_WEBVIEW_BY_SECONDARY_LOGIN, true)
                }
                webView.closeWindow(bundle)
                authHandler.authorize(LoginParams(platformType))
            } else {
                onFailure(CommonError.UNSUPPORTED_OPERATION)
            }
        }
    }
}
