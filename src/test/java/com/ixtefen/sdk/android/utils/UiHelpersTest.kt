/*
 * Checks DeviceUtils.copyTextToClipboard, which puts the text on the clipboard and shows a toast,
 * and ActivityImmersiveMode, which sets the keep-screen-on flag and the cutout mode on enter and
 * clears the flag on exit. MSDKTestStart.start runs before each test.
 */
package com.ixtefen.sdk.android.utils

import com.ixtefen.sdk.android.MSDKTestStart
import android.content.ClipboardManager
import android.content.Context
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.activity.ActivityImmersiveMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Job 7: clipboard copy with its toast, and immersive mode entered and left. */
@RunWith(RobolectricTestRunner::class)
class UiHelpersTest {
    @Before
    fun start() {
        MSDKTestStart.start()
    }

    @Test
    fun copiesToClipboardWithToast() {
        DeviceUtils.copyTextToClipboard("code", "ABC-123")
        // The main looper is idled so that work posted by the copy, such as the toast, has run
        // before the checks.
        ShadowLooper.idleMainLooper()
        val clipboard = MSDK.application.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("ABC-123", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun immersiveModeKeepsScreenOnUntilExit() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        val activity = controller.setup().get()
        val mode = ActivityImmersiveMode(activity)
        mode.enter()
        // The lambda reads the window's attributes on each call, so it sees the flags both after
        // enter and after exit.
        val flags = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        assertTrue(flags() != 0)
        // On enter the window is also set to draw into the short edges of the display cutout; only
        // the keep-screen-on flag is checked after exit.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, activity.window.attributes.layoutInDisplayCutoutMode)
        mode.exit()
        assertEquals(0, flags())
    }
}
