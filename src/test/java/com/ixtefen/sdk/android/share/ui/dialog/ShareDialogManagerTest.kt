/*
 * Shows ShareDialogManager's dialog on a themed AppCompatActivity and checks that Send, Cancel,
 * cancelling the dialog, and a content producer that throws each reach the manager's callback
 * exactly once. manager builds a ShareDialogManager whose callback records results and whose
 * onSendAsync by default returns the dialog's text. press shows the dialog, waits until a fragment
 * tagged msdk_share_dialog that differs from the earlier one has a view, and clicks a button in
 * it. One activity serves every manager in a test, so that tag lookup is how a newly shown dialog
 * is told apart from one shown before.
 */
package com.ixtefen.sdk.android.share.ui.dialog

import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.ixtefen.sdk.android.R
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.LoginHost
import com.ixtefen.sdk.android.model.CommonError
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.IOException

/** The share dialog as a manager shows it: Send and Cancel each report once, to the manager that showed it. */
@RunWith(RobolectricTestRunner::class)
class ShareDialogManagerTest {
    /**
     * The theme is set before setup because AppCompat's views need an AppCompat theme when the
     * activity is created.
     */
    private val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        .apply { get().setTheme(androidx.appcompat.R.style.Theme_AppCompat) }.setup()
    private val activity = controller.get()

    /**
     * By default onSendAsync returns Success with the content's text, so a Send press on "Race me"
     * reports "Race me".
     */
    private fun manager(
        results: MutableList<Result<String>>,
        send: suspend (ShareDialogContent) -> Result<String> = { Result.Success(it.text) },
    ) = ShareDialogManager(activity).apply {
        setCallback(object : ShareDialogManager.Callback {
            override fun onResult(result: Result<String>) {
                results += result
            }

            override suspend fun onSendAsync(content: ShareDialogContent) = send(content)
        })
    }

    /** Shows [manager]'s dialog and presses the button [id] in it. */
    private fun press(manager: ShareDialogManager, id: Int) {
        // The fragment already under the tag is kept so that the wait below accepts only a newly
        // shown dialog.
        val shown = activity.supportFragmentManager.findFragmentByTag("msdk_share_dialog")
        manager.show { ShareDialogParams("Share", "Race me", 50) }
        LoginHost.waitFor { activity.supportFragmentManager.findFragmentByTag("msdk_share_dialog").let { it != shown && it?.view != null } }
        activity.supportFragmentManager.findFragmentByTag("msdk_share_dialog")!!.requireView().requireViewById<Button>(id).performClick()
        // waitFor with a condition that is already true lets the work queued by the click run
        // before the results are read.
        LoginHost.waitFor { true }
    }

    @Test
    fun sendAndCancelReportOnceToTheirManager() {
        val first = mutableListOf<Result<String>>()
        val second = mutableListOf<Result<String>>()
        press(manager(first), R.id.msdk_share_send)
        press(manager(second), R.id.msdk_share_cancel)
        // first got only Send's result and second only Cancel's, so a result never reaches a
        // manager other than the one that showed the dialog.
        assertEquals(listOf("Race me"), first.map { (it as Result.Success).data })
        assertEquals(listOf(CommonError.USER_CANCELLED), second.map { it.getErrorInfo() })
    }

    @Test
    fun backPressReportsUserCancelledOnce() {
        val results = mutableListOf<Result<String>>()
        manager(results).show { ShareDialogParams("Share", "Race me", 50) }
        LoginHost.waitFor { activity.supportFragmentManager.findFragmentByTag("msdk_share_dialog")?.view != null }
        (activity.supportFragmentManager.findFragmentByTag("msdk_share_dialog") as DialogFragment).requireDialog().cancel()
        LoginHost.waitFor { true }
        assertEquals(listOf(CommonError.USER_CANCELLED), results.map { it.getErrorInfo() })
    }

    @Test
    fun sendResultThatComesInTheBackgroundReachesTheOpenDialog() {
        val results = mutableListOf<Result<String>>()
        val sent = CompletableDeferred<Result<String>>()
        // onSendAsync stays suspended on the deferred, so the send is still open while the
        // activity is paused and stopped.
        press(manager(results) { sent.await() }, R.id.msdk_share_send)
        controller.pause().stop()
        // The send completes while the activity is stopped. After start and resume the result is
        // reported once and the dialog is removed.
        sent.complete(Result.Success("sent"))
        LoginHost.waitFor { true }
        controller.start().resume()
        LoginHost.waitFor { true }
        assertEquals(listOf("sent"), results.map { (it as Result.Success).data })
        assertNull(activity.supportFragmentManager.findFragmentByTag("msdk_share_dialog"))
    }

    @Test
    fun producerThatThrowsIsReportedAndLoadingCloses() {
        val results = mutableListOf<Result<String>>()
        // The producer throws before any dialog content exists; the IOException is reported as
        // INVALID_PARAMETERS.
        manager(results).show { throw IOException("offline") }
        LoginHost.waitFor { results.isNotEmpty() }
        assertEquals(listOf(CommonError.INVALID_PARAMETERS), results.map { it.getErrorInfo() })
        // The latest dialog is the loading one shown while the producer ran, and it is no longer
        // showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
