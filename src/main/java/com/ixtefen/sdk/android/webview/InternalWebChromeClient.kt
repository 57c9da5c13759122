/*
 * Forwards WebView chrome events to the callbacks the WebViewCore currently exposes, fetching them
 * on every event so later replacements take effect. When a callback is absent, Boolean hooks
 * return false, which leaves WebView's default handling in place, and void hooks do nothing.
 * Fullscreen custom-view show and hide go to a separately set OnCustomViewListener instead.
 */
package com.ixtefen.sdk.android.webview

import android.net.Uri
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated

internal class InternalWebChromeClient(private val webViewCore: WebViewCore) : WebChromeClient() {

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        return webViewCore.getConsoleCallback()
            ?.onConsoleMessage(consoleMessage)
            ?: false
    }

    override fun onHideCustomView() {
        onCustomViewListener?.onHideCustomView()
    }

    /**
     * Callbacks receive webViewCore rather than the view argument, and the same holds for the
     * other forwarded hooks.
     */
    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        return webViewCore.getJsCallback()
            ?.onJsAlert(webViewCore, url, message, result)
            ?: false
    }

    override fun onJsConfirm(
        view: WebView,
        url: String,
        message: String,
        result: JsResult,
    ): Boolean {
        return webViewCore.getJsCallback()
            ?.onJsConfirm(webViewCore, url, message, result)
            ?: false
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        webViewCore.getInteractionCallback()?.onPermissionRequest(request)
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest) {
        webViewCore.getInteractionCallback()?.onPermissionRequestCanceled(request)
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        webViewCore.getLoadCallback()?.onProgressChanged(webViewCore, newProgress)
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        onCustomViewListener?.onShowCustomView(view, callback)
    }

    /**
     * Drops requestedOrientation and routes through the two-argument overload, so both variants
     * reach the same listener.
     */
    @JacocoExcludeGenerated
    override fun onShowCustomView(
        view: View,
        requestedOrientation: Int,
        callback: CustomViewCallback,
    ) {
        onShowCustomView(view, callback)
    }

    /**
     * Returning true commits the callback to invoke filePathCallback later. Returning false when
     * no callback exists tells WebView that no chooser is shown.
     */
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        return webViewCore.getInteractionCallback()
            ?.onShowFileChooser(webViewCore, filePathCallback, fileChooserParams)
            ?: false
    }

    /**
     * Null until setOnCustomViewListener runs, and custom-view events are silently dropped until
     * then.
     */
    private var onCustomViewListener: OnCustomViewListener? = null

    fun setOnCustomViewListener(listener: OnCustomViewListener) {
        onCustomViewListener = listener
    }

    internal interface OnCustomViewListener {
        fun onHideCustomView()
        fun onShowCustomView(view: View, callback: CustomViewCallback)
    }
}
