/*
 * The navigation bar of a full-screen web page (close, back, forward, refresh, open in browser),
 * looked up in the page's layout and laid along the bottom (horizontal) or the end side (vertical).
 */
package com.ixtefen.sdk.android.webview.widget

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.ixtefen.sdk.android.R

abstract class WebViewNavigationBar(parent: View) {
    val root: LinearLayout = parent.findViewById<LinearLayout>(R.id.navigation_bar)!!
    val closeButton: View = root.findViewById<View>(R.id.navigation_close)!!
    val goBackButton: View = root.findViewById<View>(R.id.navigation_back)!!
    val goForwardButton: View = root.findViewById<View>(R.id.navigation_forward)!!
    val refreshButton: View = root.findViewById<View>(R.id.navigation_refresh)!!
    val openInBrowserButton: View = root.findViewById<View>(R.id.navigation_open_in_browser)!!

    protected fun place(orientation: Int, rule: Int, width: Int, height: Int) {
        root.orientation = orientation
        root.layoutParams = RelativeLayout.LayoutParams(width, height).apply { addRule(rule) }
    }
}

class WebViewHorizontalNavigationBar(activity: Activity, parent: View) : WebViewNavigationBar(parent) {
    init {
        place(LinearLayout.HORIZONTAL, RelativeLayout.ALIGN_PARENT_BOTTOM, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}

class WebViewVerticalNavigationBar(activity: Activity, parent: View) : WebViewNavigationBar(parent) {
    init {
        place(LinearLayout.VERTICAL, RelativeLayout.ALIGN_PARENT_END, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
