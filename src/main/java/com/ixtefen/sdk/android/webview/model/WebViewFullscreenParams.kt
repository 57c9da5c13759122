/*
 * How a full-screen web page looks: where its navigation bar sits, whether it covers the page,
 * the open-in-browser button, media autoplay and the system bars.
 */
package com.ixtefen.sdk.android.webview.model

import android.os.Parcel
import android.os.Parcelable
import android.webkit.WebView
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Parceled as one array of six booleans followed by the behavior's ordinal; createFromParcel must
 * read them back in that same order.
 */
data class WebViewFullscreenParams(
    val horizontalNavigationBar: Boolean = true,
    val overlayNavigationBar: Boolean = false,
    val shouldDisplayNavigationIcon: Boolean = true,
    val autoPlayMedia: Boolean = false,
    val systemBarConfig: SystemBarConfig = SystemBarConfig(),
) : Parcelable {

    /**
     * value carries the WindowInsetsControllerCompat constant, but the parcel stores ordinal, so
     * reordering these entries changes how parceled values read back.
     */
    enum class Behavior(val value: Int) {
        SHOW_BARS_BY_TOUCH(WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_TOUCH),
        SHOW_BARS_BY_SWIPE(WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE),
        SHOW_TRANSIENT_BARS_BY_SWIPE(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE),
    }

    data class SystemBarConfig(
        val behavior: Behavior = Behavior.SHOW_TRANSIENT_BARS_BY_SWIPE,
        val hideStatusBar: Boolean = false,
        val hideNavigationBar: Boolean = false,
    )

    /** Media plays without a tap only when autoplay is on. */
    fun applyTo(webView: WebView) {
        /**
         * For example, autoPlayMedia = false gives mediaPlaybackRequiresUserGesture = true.
         */
        webView.settings.mediaPlaybackRequiresUserGesture = !autoPlayMedia
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Indices 0 to 5 here are the ones createFromParcel reads as b[0] to b[5], so a new flag
        // must be added in both places.
        dest.writeBooleanArray(
            booleanArrayOf(horizontalNavigationBar, overlayNavigationBar, shouldDisplayNavigationIcon, autoPlayMedia,
                systemBarConfig.hideStatusBar, systemBarConfig.hideNavigationBar)
        )
        // Written after the array, because createFromParcel calls readInt only after
        // readBooleanArray.
        dest.writeInt(systemBarConfig.behavior.ordinal)
    }

    companion object CREATOR : Parcelable.Creator<WebViewFullscreenParams> {
        override fun createFromParcel(source: Parcel): WebViewFullscreenParams {
            // Parcel.readBooleanArray throws when the stored length is not the given one, so this
            // length must match the six values written.
            val b = BooleanArray(6).also { source.readBooleanArray(it) }
            // An ordinal outside Behavior.values() would throw ArrayIndexOutOfBoundsException
            // here.
            return WebViewFullscreenParams(b[0], b[1], b[2], b[3], SystemBarConfig(Behavior.values()[source.readInt()], b[4], b[5]))
        }

        override fun newArray(size: Int) = arrayOfNulls<WebViewFullscreenParams>(size)
    }
}
