/*
 * Registers, through AutoService, a share component for platform type 6 that builds a handler
 * matching the content's class.
 */
package com.ixtefen.sdk.android.share.line

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.share.ShareComponent
import com.ixtefen.sdk.android.share.handler.ShareContentHandler
import com.ixtefen.sdk.android.share.line.handler.LineImageContentHandler
import com.ixtefen.sdk.android.share.line.handler.LineTextContentHandler
import com.ixtefen.sdk.android.share.line.handler.LineVideoContentHandler
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.model.ShareImageContent
import com.ixtefen.sdk.android.share.model.ShareTextContent
import com.ixtefen.sdk.android.share.model.ShareVideoContent
import com.google.auto.service.AutoService

/**
 * AutoService generates the services entry that lists this class as a ShareComponent
 * implementation.
 */
@AutoService(ShareComponent::class)
internal class LineShareComponent : ShareComponent() {

    override val supportPlatformTypes: IntArray = intArrayOf(6)

    override fun <T : ShareContent> buildShareContentHandler(
        platformType: Int,
        content: T,
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
    ): ShareContentHandler<*>? {
        // The handler is chosen by content's runtime class; a ShareImageContent, for example, gets
        // LineImageContentHandler. Any other content gives null, so ShareHandlersFactory goes on
        // to the next component for the platform.
        return when (content) {
            is ShareTextContent -> LineTextContentHandler(activity)
            is ShareImageContent -> LineImageContentHandler(activity)
            is ShareVideoContent -> LineVideoContentHandler(activity)
            else -> null
        }
    }
}
