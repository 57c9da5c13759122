/*
 * LINE shares: each handler sends a share intent to the LINE app (jp.naver.line.android): text as
 * EXTRA_TEXT, an image or a video as a shared file Uri. Content that cannot be shared, or a file that
 * cannot be made shareable, fails with INVALID_PARAMETERS; a LINE app that cannot be started with
 * CANNOT_START_ACTIVITY.
 */
package com.ixtefen.sdk.android.share.line.handler

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.PlatformError
import com.ixtefen.sdk.android.share.exts.getImageUri
import com.ixtefen.sdk.android.share.exts.getVideoUri
import com.ixtefen.sdk.android.share.handler.ShareContentHandler
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.model.ShareImageContent
import com.ixtefen.sdk.android.share.model.ShareTextContent
import com.ixtefen.sdk.android.share.model.ShareVideoContent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Subclasses turn their content into an intent or a Uri; this base class reports the result.
 */
internal abstract class LineContentHandler<T : ShareContent>(protected val activity: Activity) : ShareContentHandler<T>(activity) {

    /**
     * Reports one result for each call. SUCCESS means only that LINE's activity was started. An
     * ActivityNotFoundException, for example when no LINE activity handles the intent, becomes
     * CANNOT_START_ACTIVITY.
     */
    protected fun send(intent: Intent) {
        val result = try {
            // setPackage limits the intent to the LINE app, so no other app can receive it.
            activity.startActivity(intent.setPackage(LINE_PACKAGE))
            Result.SUCCESS
        } catch (e: ActivityNotFoundException) {
            Result.Failure(PlatformError.CANNOT_START_ACTIVITY.withCauseMessage(e.message))
        }
        callback?.onResult(result)
    }

    /**
     * Returns null when no callback is set, which is why callers write "?: Unit" to return from a
     * Unit function.
     */
    protected fun invalid() = callback?.onResult(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage("Invalid share content")))

    protected fun sendFile(uri: Uri?, mimeType: String) {
        // A null Uri means the content could not be turned into a shareable file and is reported
        // as invalid parameters.
        if (uri == null) return invalid() ?: Unit
        // FLAG_GRANT_READ_URI_PERMISSION lets LINE read the content Uri.
        send(Intent(Intent.ACTION_SEND).setType(mimeType).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    companion object {
        const val LINE_PACKAGE = "jp.naver.line.android"
    }
}

internal class LineTextContentHandler(activity: Activity) : LineContentHandler<ShareTextContent>(activity) {
    override fun share(content: ShareTextContent) {
        // Invalid means both content and link are blank. Otherwise the text is content, hashtags
        // and link joined by newlines.
        if (content.isInvalid()) return invalid() ?: Unit
        send(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, content.text))
    }
}

internal class LineImageContentHandler(activity: Activity) : LineContentHandler<ShareImageContent>(activity) {
    override fun share(content: ShareImageContent) {
        // The Uri is produced inside the activity's lifecycle coroutine on Main.immediate, so
        // startActivity and the callback run on the main thread.
        activity.lifecycleScope.launch(Dispatchers.Main.immediate) { sendFile(content.getImageUri("share.png"), "image/*") }
    }
}

internal class LineVideoContentHandler(activity: Activity) : LineContentHandler<ShareVideoContent>(activity) {
    override fun share(content: ShareVideoContent) {
        activity.lifecycleScope.launch(Dispatchers.Main.immediate) { sendFile(content.getVideoUri("share.mp4"), "video/*") }
    }
}
