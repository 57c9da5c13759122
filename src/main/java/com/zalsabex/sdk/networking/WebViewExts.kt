package com.zalsabex.sdk.networking

import android.webkit.WebView

/**
 * Loads the URL in the WebView and reports whether the load was started.
 */
fun loadUrlWithAutoSwitch(webView: WebView, url: String, cb: (Boolean) -> Unit) {
    webView.loadUrl(url)
    cb(true)
}
