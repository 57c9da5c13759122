/*
 * WebView helpers for loading a URL after host switching, toggling zoom, and encoding a map as a
 * query string. loadUrlWithAutoSwitch must run in a coroutine and hands the switching Result back
 * to the caller after loading.
 */
package com.ixtefen.sdk.android.exts

import android.webkit.WebView
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import com.ixtefen.sdk.android.http.HttpClientManager
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 *  WebView 载入链接前先经过[HttpClientManager.autoSwitchHost]处理，失败时载入原链接
 *
 *  EXAMPLE:
 *  ```
 *  view.loadUrlWithAutoSwitch(url = "https://www.google.com")
 *  ```
 */
suspend inline fun WebView.loadUrlWithAutoSwitch(url: String): Result<String> = HttpClientManager.autoSwitchHost(url).also { result ->
    when(result) {
        is Result.Success -> this.loadUrl(result.data)
        is Result.Failure -> {
            // Failure falls back to the unmodified url, and any other Result variant loads
            // nothing.
            this.loadUrl(url)
        }
        else -> {}
    }
}

@JacocoExcludeGenerated
fun WebView.setZoomByGesture(enabled: Boolean) {
    settings.setSupportZoom(enabled)
    settings.builtInZoomControls = enabled
}

/**
 * Translate a map to url params
 */
fun Map<String, String>.toUrlParams(): String {
    // Keys and values are form-encoded in UTF-8, so spaces become '+': {"a b"="c&d"} gives
    // "a+b=c%26d". Entry order follows the map's iteration order.
    val urlEncode = Charsets.UTF_8.name()
    return try {
        entries.joinToString("&") { (key, value) ->
            "${URLEncoder.encode(key, urlEncode)}=${URLEncoder.encode(value, urlEncode)}"
        }
    } catch (e: UnsupportedEncodingException) {
        ""
    }
}
