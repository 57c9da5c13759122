/*
 * Builds a JavaScript call to a named page function and runs it through WebViewCore, passing a
 * quoted message id and an encoded result. hostWhiteList narrows a guard so the call runs only
 * when the page host ends with one of the given strings; otherwise the guard stays "true".
 */
package com.ixtefen.sdk.android.jsInterface

import android.webkit.ValueCallback
import com.ixtefen.sdk.android.exts.toJsonOrEmpty
import com.ixtefen.sdk.android.gson.GsonFactory
import com.ixtefen.sdk.android.webview.WebViewCore

class JsCallback(
    private val webViewCore: WebViewCore,
    private val callbackFunctionName: String,
    messageId: String,
) {

    private var condition: String = "true"
    /**
     * Backslashes are escaped before quotes so a trailing backslash cannot cancel the closing
     * quote; for example a'b becomes 'a\'b'.
     */
    private val messageIdPart: String = messageId.replace("\\", "\\\\").replace("'", "\\'").let { "'$it'" }

    fun hostWhiteList(vararg whiteListUrl: String): JsCallback {
        if (whiteListUrl.isEmpty()) {
            return this
        }

        condition = whiteListUrl.joinToString(
            separator = " || ",
            transform = { url -> "window.location.host.endsWith('${url.replace("\\", "\\\\").replace("'", "\\'")}')" }
        )
        return this
    }

    // call the callback in web
    fun onResult(result: Any, callback: ValueCallback<String>? = null) {
        // An empty callback name means there is no function to call, so no script is evaluated and
        // the value callback is never invoked.
        if (callbackFunctionName.isEmpty()) {
            return
        }

        val resultPart = resultPart(result)
        val script = """
            if ($condition) {
                $callbackFunctionName($messageIdPart, $resultPart);
            }
        """.trimIndent()
        webViewCore.evaluateJavascript(script, callback)
    }

    private fun resultPart(result: Any): String {
        // Strings are quoted and escaped like the message id, with line breaks also escaped, while
        // numbers and booleans go in as their toString output, such as 3.5 or true.
        return when (result) {
            is String -> "'${result.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")}'"
            is Number, is Boolean -> result.toString()
            else -> {
                // Serialized twice so the JSON reaches the page as a string literal
                val json = GsonFactory.gson.toJsonOrEmpty(result)
                GsonFactory.gson.toJsonOrEmpty(json)
            }
        }
    }
}
