/*
 * The transparent screen a share runs in: it builds the platform's content handler with itself as the
 * ActivityResultCaller and the content's owner, shares, and ends with the handler's answer, which
 * reaches the caller's callback. The content stays in this process, keyed in the intent.
 */
package com.ixtefen.sdk.android.share.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.activity.ActivityCompat
import com.ixtefen.sdk.android.exts.mapToResult
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.share.handler.ShareContentHandler
import com.ixtefen.sdk.android.share.handler.ShareContentOwner
import com.ixtefen.sdk.android.share.handler.ShareHandlersFactory
import com.ixtefen.sdk.android.share.model.ShareContent
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class ShareProxyActivity : ComponentActivity(), ShareContentOwner {
    /**
     * Set once the content is found; handlers read it through ShareContentOwner.
     */
    override var content: ShareContent? = null
        private set
    /**
     * Makes only the first result finish the screen and clear the stored content; any later result
     * is ignored.
     */
    private var finished = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lookup fails when the key extra is missing or its entry is gone. The map lives only
        // in memory, so it is empty after the process is recreated.
        val shareContent = intent.getStringExtra(EXTRA_CONTENT_KEY)?.let { pendingContents[it] }
            ?: return onResult(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage("No share content")))
        content = shareContent
        // The handler was built for this content, so the cast lets share accept the same object.
        @Suppress("UNCHECKED_CAST")
        val handler = ShareHandlersFactory.getShareContentHandler(
            activity = this,
            activityResultCaller = this,
            platformType = intent.getIntExtra(EXTRA_SHARE_TO, 0),
            content = shareContent,
        ) as ShareContentHandler<ShareContent>?
            ?: return onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage("Share Handler not found")))
        // After recreation the handler is built again, which renews its result registrations, but
        // the share is not started a second time.
        if (savedInstanceState == null) handler.share(shareContent)
    }

    override fun onResult(result: Result<String>) {
        if (finished) return
        finished = true
        // Removing the entry here means the map holds content only while a share is running.
        intent.getStringExtra(EXTRA_CONTENT_KEY)?.let { pendingContents.remove(it) }
        // Success finishes with RESULT_OK and no data. Failure finishes with RESULT_CANCELED,
        // carrying the MSDKError as a Serializable extra for the caller to read.
        ActivityCompat(this).finish(
            when (result) {
                is Result.Success -> ActivityResult(RESULT_OK, null)
                is Result.Failure -> ActivityResult(RESULT_CANCELED, Intent().putExtra(RESULT_ERROR_KEY, result.error))
            }
        )
    }

    companion object {
        private const val EXTRA_CONTENT_KEY = "EXTRA_CONTENT_KEY"
        private const val EXTRA_SHARE_TO = "EXTRA_SHARE_TO"
        private const val RESULT_ERROR_KEY = "RESULT_ERROR_KEY"
        private val pendingContents = ConcurrentHashMap<String, ShareContent>()

        fun share(activity: Activity, shareTo: Int, shareContent: ShareContent, callback: Callback<String?>) {
            // A random key keeps concurrent shares apart and lets the content stay in memory
            // instead of being put into the intent.
            val key = UUID.randomUUID().toString()
            pendingContents[key] = shareContent
            val intent = Intent(activity, ShareProxyActivity::class.java)
                .putExtra(EXTRA_CONTENT_KEY, key)
                .putExtra(EXTRA_SHARE_TO, shareTo)
            // The result lambda runs when ShareProxyActivity finishes.
            val started = ActivityCompat.registerForActivityResult(activity, intent) { result ->
                val error = result.data?.let {
                    // Android 13 and above use the typed getSerializableExtra; older versions
                    // cast, giving null when the extra is missing or not an MSDKError.
                    if (BuildEnv.Version.isAndroid13orAbove()) it.getSerializableExtra(RESULT_ERROR_KEY, MSDKError::class.java)
                    else @Suppress("DEPRECATION") it.getSerializableExtra(RESULT_ERROR_KEY) as? MSDKError
                }
                // The error read above, or null, is combined with the activity result to give the
                // callback's Result.
                callback.onResult(result.mapToResult(Result.SUCCESS.data, error))
            }
            // When the screen could not be started, nothing will remove the entry, so it is
            // removed here and the failure goes straight to the callback.
            if (started is Result.Failure) {
                pendingContents.remove(key)
                callback.onResult(started)
            }
        }
    }
}
