/*
 * Launches WebViewActivity through its start helper from a ComponentActivity and checks the loaded
 * page, the close button's result, the refusal of an empty URL, and the handling of intent: links.
 * launch asserts that start returned true, takes the intent the starter sent and builds
 * WebViewActivity from it, because Robolectric does not run started activities. The callback
 * handed to start appends to results, so each test reads the result the activity sent back to its
 * starter.
 */
package com.ixtefen.sdk.android.webview.ui

import com.ixtefen.sdk.android.MSDKTestStart
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.ixtefen.sdk.android.R
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.webview.InternalWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 5: a web page in WebViewActivity with its navigation bar, and its result to the starter. */
@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    /**
     * Filled by the ActivityResultCallback given to start; each test expects a single entry.
     */
    private val results = mutableListOf<ActivityResult>()
    private lateinit var starter: ComponentActivity

    @Before
    fun start() {
        MSDKTestStart.start()
        // The starter is built and set up before launch so that start has a live activity to
        // launch from.
        starter = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    }

    private fun launch(url: String): WebViewActivity {
        // start returns true even for an empty URL; the refusal then comes from the activity
        // itself.
        assertTrue(WebViewActivity.start(starter, url, resultLauncher = ActivityResultCallback { results += it }))
        val intent = shadowOf(starter).nextStartedActivity
        return Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
    }

    @Test
    fun showsPageAndReportsClose() {
        val activity = launch("https://pages.example/help")
        val webView = activity.findViewById<InternalWebView>(R.id.webView)
        // lastLoadedUrl is the URL the shadow WebView was last asked to load.
        assertEquals("https://pages.example/help", shadowOf(webView).lastLoadedUrl)
        // no history yet: back and forward start disabled
        assertFalse(activity.findViewById<android.view.View>(R.id.navigation_back)!!.isEnabled)
        activity.findViewById<android.view.View>(R.id.navigation_close)!!.performClick()
        assertTrue(activity.isFinishing)
        // Closing sends RESULT_OK, and getError finds no error in that result.
        assertEquals(Activity.RESULT_OK, results.single().resultCode)
        assertNull(WebViewActivity.getError(results.single()))
    }

    @Test
    fun emptyUrlIsRefused() {
        val activity = launch("")
        // An empty URL finishes the activity during setup with RESULT_CANCELED and
        // INVALID_PARAMETERS.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, results.single().resultCode)
        assertEquals(CommonError.INVALID_PARAMETERS, WebViewActivity.getError(results.single()))
    }

    @Test
    fun intentLinksOpenOnlyBrowsableActivities() {
        val activity = launch("https://pages.example/help")
        val webView = activity.findViewById<InternalWebView>(R.id.webView)!!
        val viewer = ComponentName("com.example.viewer", "com.example.viewer.Main")
        // The viewer is the only activity with a browsable VIEW filter for the shop scheme.
        shadowOf(activity.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(activity.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("shop")
        })
        // the page names this app's own non-exported activity; the system picks a browsable one instead
        val link = "intent://item#Intent;scheme=shop;action=android.intent.action.VIEW;" +
            "component=${activity.packageName}/${WebViewActivity::class.java.name};S.x=y;end"
        // true means the WebView does not load the link itself. The intent that was started has no
        // component, is browsable and keeps the extra x=y.
        assertTrue(activity.shouldOverrideUrlLoading(webView, link))
        val started = shadowOf(activity).nextStartedActivity
        assertNull(started.component)
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals("y", started.getStringExtra("x"))
        // a malformed intent: link (Intent.parseUri throws) is handled and opens nothing
        assertTrue(activity.shouldOverrideUrlLoading(webView, "intent:#Intent;S.x;end"))
        // Both malformed links still return true.
        assertTrue(activity.shouldOverrideUrlLoading(webView, "intent:#Intent;i.x=q;end"))
        // No activity was started by either malformed link.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
