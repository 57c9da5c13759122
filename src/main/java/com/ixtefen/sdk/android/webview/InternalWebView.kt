/*
 * The web view the SDK's pages run in. Page events go to its callbacks; a load callback that is
 * also a WebViewUrlCallback decides which URLs the page does not open itself.
 */
package com.ixtefen.sdk.android.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.AttributeSet
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.ActivityResult
import com.ixtefen.sdk.android.activity.ActivityCompat
import com.ixtefen.sdk.android.exts.startActivitySafely

class InternalWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebViewCore(context, attrs) {
    @get:JvmName("interactionCallback") var interactionCallback: WebViewInteractionCallback? = null
    @get:JvmName("loadCallback") var loadCallback: WebViewLoadCallback? = null
    @get:JvmName("consoleCallback") var consoleCallback: WebViewConsoleCallback? = null
    @get:JvmName("jsCallback") var jsCallback: WebViewJsCallback? = null

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        webChromeClient = InternalWebChromeClient(this)
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                (loadCallback as? WebViewUrlCallback)?.shouldOverrideUrlLoading(view, request.url.toString()) ?: false

            override fun onPageFinished(view: WebView, url: String) {
                loadCallback?.onPageFinished(view, url)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) {
                    loadCallback?.onReceiveError(view, error.errorCode, error.description.toString(), request.url.toString())
                }
            }
        }
    }

    override fun getConsoleCallback() = consoleCallback
    override fun getJsCallback() = jsCallback
    override fun getInteractionCallback() = interactionCallback
    override fun getLoadCallback() = loadCallback

    /** Pauses every video and audio element of the page. */
    fun pauseVideo() {
        evaluateJavascript("document.querySelectorAll('video,audio').forEach(function(m){m.pause();});", null)
    }

    fun loadUrlByExternalBrowser(url: String): Boolean =
        context.startActivitySafely(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    /** Closes the page's screen, handing [extras] back as its result. */
    fun closeWindow(extras: Bundle) {
        (context as? Activity)?.let { ActivityCompat(it).finish(ActivityResult(Activity.RESULT_OK, Intent().putExtras(extras))) }
    }
}

/** Keeps web pages in the web view and opens other schemes (app links, stores, mail) outside it. */
class WebViewUrlLoader {
    fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
        val scheme = Uri.parse(url).scheme?.lowercase()
        if (scheme == "http" || scheme == "https" || scheme == "about" || scheme == "javascript") return false
        val intent = try {
            if (scheme == "intent") Intent.parseUri(url, Intent.URI_INTENT_SCHEME) else Intent(Intent.ACTION_VIEW, Uri.parse(url))
        } catch (e: Exception) { // URISyntaxException, or NumberFormatException for a bad number extra
            return true // a malformed intent: link opens nothing
        }
        // A page's intent: link may name any component, also this app's own; only browsable activities the system picks open
        if (scheme == "intent") intent.addCategory(Intent.CATEGORY_BROWSABLE).apply { component = null; selector = null }
        webView.context.startActivitySafely(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }
}
