/*
 * Calls ShareManager's share, inviteFriends and shareGameMessageToFriends from a started game
 * activity and checks what each one starts or reports, then checks the isInvalid rules of the
 * share content types. A share that goes through ShareProxyActivity is followed by building that
 * proxy with LoginHost.launched, and the test reads the intent the proxy started. Every callback
 * appends to results, so assertions read the results in the order the calls were made. After each
 * test, FileProvider's static cache is emptied so the next test's files folder is not resolved
 * through roots kept from this one.
 */
package com.ixtefen.sdk.android.share

import android.content.Intent
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.LoginHost
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.share.facebook.ui.FacebookFriendsProxyActivity
import com.ixtefen.sdk.android.share.model.GameRequestParams
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.model.ShareImageBytesContent
import com.ixtefen.sdk.android.share.model.ShareImageFileContent
import com.ixtefen.sdk.android.share.model.ShareImageResourceContent
import com.ixtefen.sdk.android.share.model.ShareTextContent
import com.ixtefen.sdk.android.share.model.ShareVideoFileContent
import com.ixtefen.sdk.android.share.ui.ShareProxyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Job 6 through ShareManager, as GarenaFriend calls it, then the share content rules. */
@RunWith(RobolectricTestRunner::class)
class ShareManagerTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own game activity, manager
     * and result list.
     */
    private val game = LoginHost.start()
    private val manager = ShareManager(game)
    private val results = mutableListOf<Result<String?>>()

    /** FileProvider keeps each authority's roots (this test's files folder) for the process: later tests get their own. */
    @After
    fun forgetFileProviderRoots() = ReflectionHelpers.getStaticField<MutableMap<*, *>>(androidx.core.content.FileProvider::class.java, "sCache").clear()

    /**
     * The link defaults to empty, so text(" ") carries neither text nor a link.
     */
    private fun text(content: String, link: String = "") = ShareTextContent.Builder().content(content).link(link).build()

    /**
     * Returns the proxy activity so the test can read the intent it started and check whether it
     * finished.
     */
    private fun shareThroughProxy(platform: Int, content: ShareContent): ShareProxyActivity {
        manager.share(platform, content) { results += it }
        return LoginHost.launched(game, ShareProxyActivity::class.java)
    }

    @Test
    fun lineShareSendsTextToLineApp() {
        // Platform 6 goes to LINE's package, as the assertions below check.
        val proxy = shareThroughProxy(6, text("Race me", "https://nfsm.example/invite"))
        val sent = shadowOf(proxy).nextStartedActivity
        assertEquals("jp.naver.line.android", sent.`package`)
        assertEquals(Intent.ACTION_SEND, sent.action)
        // The text and the link are joined with a newline into one EXTRA_TEXT.
        assertEquals("Race me\nhttps://nfsm.example/invite", sent.getStringExtra(Intent.EXTRA_TEXT))
        // No wait is needed here: the text share has reported success by the time launched
        // returns.
        assertTrue(results.single().isSuccess)
        assertTrue(proxy.isFinishing)
    }

    @Test
    fun lineShareSendsImageFileAsContentUri() {
        // where GarenaFriend saves the picture it shares to LINE
        val picture = java.io.File(java.io.File(game.filesDir, "garena-line-share").apply { mkdirs() }, "1.png").apply { writeBytes(ByteArray(8)) }
        val proxy = shareThroughProxy(6, ShareImageFileContent(picture.absolutePath))
        // Unlike the text share, the image share reports later, so the test waits for the result
        // before reading the started intent.
        LoginHost.waitFor { results.isNotEmpty() }
        val sent = shadowOf(proxy).nextStartedActivity
        assertEquals("image/*", sent.type)
        val uri = sent.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        // The URI's authority is the package name followed by .msdk.fileprovider. The folder
        // garena-line-share appears under the path name garena_line_share.
        assertEquals("content://com.ixtefen.game.nfsm.msdk.fileprovider/garena_line_share/1.png", uri.toString())
        assertTrue(results.single().isSuccess)
    }

    @Test
    fun invalidContentAndMissingHandlersFail() {
        // Four calls give four results in call order: blank text is invalid, platform 11 has no
        // share handler, platform 15 is called without the proxy, and inviting friends on platform
        // 6 is unsupported.
        shareThroughProxy(6, text(" "))
        shareThroughProxy(11, text("no Twitter share handler"))
        manager.share(15, text("TikTok")) { results += it }
        manager.inviteFriends(6, GameRequestParams.Builder().title("t").build()) { results += it }
        assertEquals(
            listOf(CommonError.INVALID_PARAMETERS, CommonError.UNSUPPORTED_OPERATION, CommonError.UNSUPPORTED_OPERATION, CommonError.UNSUPPORTED_OPERATION),
            results.map { it.getErrorInfo() },
        )
        // results[2] is the platform 15 call; its cause message names the missing share handler.
        assertTrue(results[2].getErrorInfo()!!.cause!!.message!!.contains("Share Handler not found"))
    }

    @Test
    fun facebookGameRequestIsAnsweredByTheDialog() {
        val request = GameRequestParams.Builder().title("Race").message("Join me").objectId("friend-1").build()
        // shareGameMessageToFriends goes through FacebookFriendsProxyActivity, not
        // ShareProxyActivity.
        manager.shareGameMessageToFriends(3, request, listOf("friend-1")) { results += it }
        val proxy = LoginHost.launched(game, FacebookFriendsProxyActivity::class.java)
        LoginHost.waitFor { results.isNotEmpty() }
        // the Facebook app that would show the request is not here: the dialog answers cancel
        assertEquals(CommonError.USER_CANCELLED, results.single().getErrorInfo())
        assertTrue(proxy.isFinishing)
    }

    @Test
    fun contentValidity() {
        // A real temporary file counts as valid content. The same path with ".gone" added names no
        // file and is invalid.
        val file = java.io.File.createTempFile("shot", ".png")
        assertFalse(ShareImageFileContent(file.path).isInvalid())
        assertTrue(ShareImageFileContent(file.path + ".gone").isInvalid())
        // A null video path, an empty byte array and resource id 0 are each invalid.
        assertTrue(ShareVideoFileContent(null).isInvalid())
        assertTrue(ShareImageBytesContent(ByteArray(0)).isInvalid())
        assertTrue(ShareImageResourceContent(0).isInvalid())
        // Empty text with a link is still valid, so either field is enough.
        assertFalse(text("", "https://nfsm.example").isInvalid())
    }
}
