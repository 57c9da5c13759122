/*
 * Shows a share dialog bound to a FragmentActivity's lifecycle scope and routes user events
 * through a ShareDialogViewModel taken from that activity. setCallback should run before show. It
 * registers observers that turn send requests into suspend calls and text edits into
 * remaining-character counts. show builds the dialog params off the main thread behind a loading
 * dialog, then opens the dialog or reports a failure.
 */
package com.ixtefen.sdk.android.share.ui.dialog

import androidx.fragment.app.FragmentActivity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.widget.LoadingDialog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * Dialog manager for share that will bind to the given [FragmentActivity] lifecycle.
 *
 * Use [setCallback] to listen to the results of the sharing callback.
 * Use [show] to display the share dialog with the params given by the producer.
 */
@PublishedApi
internal class ShareDialogManager(
    private val activity: FragmentActivity,
) : CoroutineScope by activity.lifecycleScope {

    private val key = UUID.randomUUID().toString()
    private val vm by lazy { ShareDialogViewModel.of(activity, key) }
    /**
     * Stays null until setCallback runs; if it is still null, show drops the null-params failure
     * silently.
     */
    private var callback: Callback? = null

    @JacocoExcludeGenerated
    interface Callback : com.ixtefen.sdk.android.Callback<String> {

        /**
         * The SDK will call this method to get the text count remaining when the user types.
         * @return The number of characters the user can still type.
         */
        fun getRemainingCharCount(text: String, maxChar: Int) = maxChar - text.length

        /**
         * The SDK will call this method to send the content when the user clicks the send button.
         */
        suspend fun onSendAsync(content: ShareDialogContent): Result<String>
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
        vm.observeResult(activity) { callback.onResult(it) }
        vm.observeSend(activity) { content ->
            launch(Dispatchers.Main.immediate) {
                // The suspend send result is pushed back into the view model rather than returned.
                vm.setSendResult(callback.onSendAsync(content))
            }
        }
        vm.observeTextChanged(activity) {
            // first is the typed text and second the limit; for example, "hello" with limit 10
            // gives 5 by the default.
            vm.setRemainingCharCount(callback.getRemainingCharCount(it.first, it.second))
        }
    }

    fun show(producer: suspend () -> ShareDialogParams?) {
        launch(Dispatchers.Main.immediate) {
            val loading = LoadingDialog(activity).showSafely()
            // The producer runs on the IO dispatcher, so slow work doesn't block the UI while
            // loading shows.
            val params = try {
                withContext(MSDKDispatchers.IO) { producer() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            loading.dismiss()
            if (params == null) {
                // A null or failed producer result is reported as an invalid-parameters failure.
                val error = CommonError.INVALID_PARAMETERS.withCauseMessage(null)
                callback?.onResult(Result.Failure(error))
            } else {
                val dialog = ShareDialog().setParams(params).setManager(key)
                dialog.show(activity)
            }
        }
    }
}
