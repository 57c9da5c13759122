/*
 * Hooks into a full-screen web page: the owner (WebViewActivity) gives its web view and takes a
 * listener that hears each navigation-bar button.
 */
package com.ixtefen.sdk.android.webview.manager

import com.ixtefen.sdk.android.webview.InternalWebView

interface WebViewFullscreenListener {
    fun onCloseButtonClick()
    fun onGoBackButtonClick()
    fun onGoForwardButtonClick()
    fun onRefreshButtonClick()
    fun onOpenInBrowserButtonClick()
}

object WebViewLauncher {
    interface FullscreenWebViewOwner {
        fun getWebview(): InternalWebView
        fun setListener(listener: WebViewFullscreenListener?)
    }
}
