package com.ixtefen.sdk.android.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.MSDKConfigs
import com.ixtefen.sdk.android.MSDKTestStart
import com.ixtefen.server.AccountServer
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The host's part in the login tests, as in the start (StartHost): the SDK started from the manifest,
 * the account-server stand-in pointed at by the API host setting, a game activity; Android's part of
 * starting the screens a login opens and handing their results back; and the browser's part.
 */
object LoginHost {
    fun start(): Activity {
        AccountServer.start()
        MSDKTestStart.start()
        // the game's SDK set-up (GarenaUtil.initialize): its app key signs guest registrations
        MSDK.setConfigs(MSDKConfigs.Builder().setAppKey("nfsm-app-key").build())
        return Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** Runs the main looper until [done] holds (network calls run on other threads). */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
        ShadowLooper.idleMainLooper()
    }

    /** Android starts the activity that [from] started last. */
    fun <T : Activity> launched(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertTrue("$type not started: $intent", intent?.component?.className == type.name)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Android hands the result of [finished] (started for result by [caller]) back to the caller. */
    fun returnResult(caller: Activity, finished: Activity) {
        val started = shadowOf(caller).nextStartedActivityForResult
        shadowOf(caller).receiveResult(started.intent, shadowOf(finished).resultCode, shadowOf(finished).resultIntent)
    }

    /** The browser: signs [account] in on the account server's page at [url] and gives the redirect it is sent to. */
    fun signIn(url: String, account: String): String {
        val connection = URL(url + "&account=" + Uri.encode(account)).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        return connection.getHeaderField("Location").also { connection.disconnect() }
    }

    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    fun viewIntent(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))
}
