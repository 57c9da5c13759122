/*
 * Picks the first share handler that any component registered for a platform type is able to
 * build.
 */
package com.ixtefen.sdk.android.share.handler

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.component.PlatformComponentManager
import com.ixtefen.sdk.android.share.ShareComponent
import com.ixtefen.sdk.android.share.model.ShareContent

object ShareHandlersFactory {

    fun <T : ShareContent> getShareContentHandler(
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
        platformType: Int,
        content: T,
    ): ShareContentHandler<T>? {
        // The sequence is lazy, so components after the first non-null handler are never asked,
        // and the result is null when none builds one; the handler is then cast to the caller's
        // content type T.
        return PlatformComponentManager.getComponents(platformType, ShareComponent::class)
            .asSequence()
            .map { component ->
                component.buildShareContentHandler(
                    platformType,
                    content,
                    activity,
                    activityResultCaller,
                )
            }
            .firstOrNull { it != null }
                as? ShareContentHandler<T>
    }

    fun getShareToFriendsHandler(activity: Activity, platformType: Int): ShareToFriendsHandler? {
        // Same first-match rule, but here the handler depends only on the activity.
        return PlatformComponentManager.getComponents(platformType, ShareComponent::class)
            .asSequence()
            .map { component -> component.buildShareToFriendsHandler(activity) }
            .firstOrNull { it != null }
    }
}
