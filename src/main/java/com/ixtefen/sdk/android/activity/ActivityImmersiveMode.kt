/*
 * Keeps an activity's screen on, lays its window into the display cutout's short edges and hides
 * its action bar, then puts those settings back. enter() saves the window flags, cutout mode,
 * action bar visibility and a system-bar visibility flag into one State before changing anything,
 * and exit() restores from that State. The State also marks whether the mode is active, so
 * repeated enter() calls do nothing until exit() runs, and exit() without a prior enter() returns
 * at once.
 */
package com.ixtefen.sdk.android.activity

import android.app.Activity
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.evrivel.ue4.DisplayCutoutMode
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated

@JacocoExcludeGenerated
open class ActivityImmersiveMode(private val activity: Activity) {

    /**
     * Non-null exactly between enter() and exit(), and holds the values exit() restores.
     */
    private var state: State? = null

    open fun enter() {
        if (state == null) {
            val window = activity.window
            val decorView = window.decorView
            val windowParams = window.attributes

            state = State().also {
                // The whole flags word is saved, so exit() also drops any flag added to the window
                // after enter(), not only FLAG_KEEP_SCREEN_ON.
                it.windowFlags = windowParams.flags
                val decorInsets = ViewCompat.getRootWindowInsets(decorView)
                // When this is null, systemBarsVisible is taken as true and exit() shows the
                // system bars.
                it.systemBarsVisible = decorInsets?.isVisible(WindowInsetsCompat.Type.systemBars()) ?: true
                if (BuildEnv.Version.isAndroid9orAbove()) {
                    // Read only on Android 9 and above; otherwise it stays null and exit() skips
                    // restoring it.
                    it.layoutInDisplayCutoutMode = windowParams.layoutInDisplayCutoutMode
                }
                if (activity is AppCompatActivity) {
                    val actionBar = activity.supportActionBar
                    // A missing action bar counts as not showing, so exit() will not show one.
                    it.actionBarShowing = actionBar?.isShowing ?: false
                }
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            WindowCompat.setDecorFitsSystemWindows(window, false)

            if (BuildEnv.Version.isAndroid9orAbove()) {
                DisplayCutoutMode.setLayoutInDisplayCutoutMode(
                    windowParams,
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                )
                // The edited LayoutParams must be assigned back for the new cutout mode to reach
                // the window.
                window.attributes = windowParams
            }
            // A detached decor view is skipped here, and exit() applies the same check.
            if (decorView.isAttachedToWindow) {
                WindowInsetsControllerCompat(
                    window,
                    decorView
                ).also {
                    it.hide(WindowInsetsCompat.Type.systemBars())
                    it.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            }
            if (activity is AppCompatActivity) {
                activity.supportActionBar?.hide()
            }
        }
    }

    open fun exit() {
        // The state is cleared before restoring, so a second exit() returns early.
        val state = this.state ?: return
        this.state = null

        val window = activity.window
        val decorView = window.decorView
        val windowParams = window.attributes

        // Restoring the saved word removes FLAG_KEEP_SCREEN_ON unless it was already set before
        // enter().
        windowParams.flags = state.windowFlags
        window.attributes = windowParams

        if (BuildEnv.Version.isAndroid9orAbove()) {
            state.layoutInDisplayCutoutMode?.let {
                // The attributes are read again after the flags write above, so that write is
                // kept.
                val newWindowParams = window.attributes
                DisplayCutoutMode.setLayoutInDisplayCutoutMode(newWindowParams, it)
                window.attributes = newWindowParams
            }
        }

        WindowCompat.setDecorFitsSystemWindows(window, true)
        if (decorView.isAttachedToWindow) {
            val controller = WindowInsetsControllerCompat(window, decorView)
            if (state.systemBarsVisible) {
                controller.show(WindowInsetsCompat.Type.systemBars())
            } else {
                controller.hide(WindowInsetsCompat.Type.systemBars())
            }
        }

        // The action bar is shown again only if it was showing when enter() ran.
        if (activity is AppCompatActivity && state.actionBarShowing) {
            activity.supportActionBar?.show()
        }
    }

    private data class State(
        var windowFlags: Int = 0,
        var actionBarShowing: Boolean = false,
        var systemBarsVisible: Boolean = false,
        var layoutInDisplayCutoutMode: Int? = null
    )
}
