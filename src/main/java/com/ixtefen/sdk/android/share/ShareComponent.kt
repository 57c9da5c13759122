/*
 * A share platform's parts, found through PlatformComponentManager (META-INF/services): the handler of
 * each content type it can share, and its friends handler (game requests, invites).
 */
package com.ixtefen.sdk.android.share

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.share.handler.ShareContentHandler
import com.ixtefen.sdk.android.share.handler.ShareToFriendsHandler
import com.ixtefen.sdk.android.share.model.ShareContent

abstract class ShareComponent {
    open val supportPlatformTypes: IntArray = intArrayOf()

    open fun <T : ShareContent> buildShareContentHandler(
        platformType: Int,
        content: T,
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
    ): ShareContentHandler<*>? = null

    open fun buildShareToFriendsHandler(activity: Activity): ShareToFriendsHandler? = null
}

/** A platform content can be shared to (PlatformType ids). */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class MSDKShareTo

/** A platform friends can be invited on (PlatformType ids). */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class MSDKUgcTo
