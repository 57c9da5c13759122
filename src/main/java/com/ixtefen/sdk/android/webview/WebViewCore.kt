/*
 * The SDK's web view as its clients see it, and the callbacks it hands page events to: loading,
 * URL overrides, console lines, JavaScript dialogs and user interaction (permissions, files).
 */
package com.ixtefen.sdk.android.webview

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * InternalWebView implements these by returning its settable callback properties, so any of them
 * may be null; its web view client then skips the event, as with loadCallback?.onPageFinished.
 */
abstract class WebViewCore(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    abstract fun getConsoleCallback(): WebViewConsoleCallback?
    abstract fun getJsCallback(): WebViewJsCallback?
    abstract fun getInteractionCallback(): WebViewInteractionCallback?
    abstract fun getLoadCallback(): WebViewLoadCallback?
}

/**
 * In InternalWebView's client, onReceiveError is called only when the failing request is for the
 * main frame, so a failed image or script in a subframe reaches no callback.
 */
interface WebViewLoadCallback {
    fun onPageFinished(webView: WebView, url: String)
    fun onProgressChanged(webView: WebView, progress: Int)
    fun onReceiveError(webView: WebView, errorCode: Int, description: String, failingUrl: String)
}

/**
 * Never set on its own: InternalWebView casts its load callback to this type, and true keeps the
 * web view from loading the URL, while false or no such callback lets it load.
 */
interface WebViewUrlCallback {
    fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean
}

interface WebViewConsoleCallback {
    fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean
}

/**
 * As with WebChromeClient, returning true means the callback owns the dialog and must confirm or
 * cancel result itself.
 */
interface WebViewJsCallback {
    fun onJsAlert(webViewCore: WebViewCore, url: String, message: String, result: JsResult): Boolean
    fun onJsConfirm(webViewCore: WebViewCore, url: String, message: String, result: JsResult): Boolean
}

interface WebViewInteractionCallback {
    fun onPermissionRequest(request: PermissionRequest)
    fun onPermissionRequestCanceled(request: PermissionRequest)
    /**
     * Returning true promises that filePathCallback gets exactly one value; WebViewInteraction
     * passes null when the picker cannot be started.
     */
    fun onShowFileChooser(
        webViewCore: WebViewCore,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams,
    ): Boolean
}
