/*
 * Window helpers for a keyboard-aware layout and for screen size. adjustInputResize handles insets
 * itself on Android 11+ and uses the adjust-resize mode below that. getScreenWidth and
 * getScreenHeight both go through getSize, which on Android 11+ subtracts navigation-bar and
 * cutout insets from the window bounds. getWindowManager supplies a WindowManager from any
 * Context.
 */
package com.ixtefen.sdk.android.exts

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsCompat.Type
import androidx.core.view.updatePaddingRelative
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated

/**
 * Keeps the root view above the soft keyboard by padding it with the IME inset.
 */
fun Window.adjustInputResize(rootView: View) {
    if (BuildEnv.Version.isAndroid11orAbove) {
        // Turning off system-window fitting stops the system from fitting the layout itself and
        // lets the IME inset reach the listener below.
        WindowCompat.setDecorFitsSystemWindows(this, false)

        val initialBottom = rootView.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, windowInsets ->
            val imeBottom = windowInsets.getInsets(Type.ime()).bottom
            // Adds the IME inset height to the view's original bottom padding.
            rootView.updatePaddingRelative(bottom = initialBottom + imeBottom)
            // The IME inset is zeroed in the insets passed on, so child views do not apply it a
            // second time.
            return@setOnApplyWindowInsetsListener WindowInsetsCompat.Builder(windowInsets)
                .setInsets(Type.ime(), Insets.NONE)
                .build()
        }
    } else {
        // Before Android 11 the system resizes the window itself when the keyboard shows.
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }
}

fun WindowManager.getScreenHeight(): Int = getSize(this).y

fun WindowManager.getScreenWidth(): Int = getSize(this).x

@JacocoExcludeGenerated
fun getSize(manager: WindowManager?): Point {
    val size = Point()
    // A null manager yields Point(0, 0).
    if (manager == null) return size
    if (BuildEnv.Version.isAndroid11orAbove) {
        val windowInsets = manager.currentWindowMetrics.windowInsets
        // Starts from the navigation-bar insets, then adds the cutout safe insets side by side.
        var insets = Insets.toCompatInsets(windowInsets.getInsets(WindowInsets.Type.navigationBars()))
        val displayCutout = windowInsets.displayCutout

        if (displayCutout != null) {
            val cutoutInsets: Insets = Insets.of(
                displayCutout.safeInsetLeft,
                displayCutout.safeInsetTop,
                displayCutout.safeInsetRight,
                displayCutout.safeInsetBottom
            )
            insets = Insets.add(insets, cutoutInsets)
        }

        // Example: bounds 1080x2400 with a 130 navigation bar at the bottom and an 80 cutout at
        // the top give insets of 0 wide and 210 tall, so the result is Point(1080, 2190).
        val insetsWidth: Int = insets.right + insets.left
        val insetsHeight: Int = insets.top + insets.bottom

        return Point(
            manager.currentWindowMetrics.bounds.width() - insetsWidth,
            manager.currentWindowMetrics.bounds.height() - insetsHeight
        )
    } else {
        // The legacy path fills the point from the default display size.
        manager.defaultDisplay.getSize(size)
    }
    return size
}

fun Context.getWindowManager(): WindowManager? =
    when {
        // An Activity supplies its own window manager. Other contexts use the system service, and
        // the safe cast yields null when the service is not a WindowManager.
        this is Activity -> this.windowManager
        else -> this.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
    }
