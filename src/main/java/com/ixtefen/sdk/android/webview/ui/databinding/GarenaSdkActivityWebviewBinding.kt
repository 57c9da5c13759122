/*
 * View binding of layout garena_sdk_activity_webview, written by hand.
 */
package com.ixtefen.sdk.android.webview.ui.databinding

import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.ixtefen.sdk.android.R
import com.ixtefen.sdk.android.webview.InternalWebView

/**
 * The private constructor means every instance comes from inflate.
 */
class GarenaSdkActivityWebviewBinding private constructor(val root: RelativeLayout) {
    /**
     * The !! throws during construction when the layout has no view with id webView.
     */
    val webView: InternalWebView = root.findViewById<InternalWebView>(R.id.webView)!!

    companion object {
        /**
         * Inflated with no parent, so the caller must attach root itself.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            GarenaSdkActivityWebviewBinding(inflater.inflate(R.layout.garena_sdk_activity_webview, null, false) as RelativeLayout)
    }
}
