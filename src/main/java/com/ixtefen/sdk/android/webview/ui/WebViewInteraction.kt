/*
 * A page's requests to the user: web permission prompts are refused (the SDK's pages need none),
 * and a file input opens the system's file picker and hands back what was picked.
 */
package com.ixtefen.sdk.android.webview.ui

import android.app.Activity
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.result.ActivityResultCallback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.activity.ActivityCompat
import com.ixtefen.sdk.android.webview.WebViewCore
import com.ixtefen.sdk.android.webview.WebViewInteractionCallback

class WebViewInteraction(private val activity: Activity) : WebViewInteractionCallback {
    override fun onPermissionRequest(request: PermissionRequest) = request.deny()

    override fun onPermissionRequestCanceled(request: PermissionRequest) {}

    override fun onShowFileChooser(
        webViewCore: WebViewCore,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams,
    ): Boolean {
        val result = ActivityCompat.registerForActivityResult(activity, fileChooserParams.createIntent(), ActivityResultCallback {
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(it.resultCode, it.data))
        })
        if (result is Result.Failure) filePathCallback.onReceiveValue(null)
        return true
    }
}
