/*
 * Routes share, friend-message and invite requests from one Activity to handlers obtained from
 * ShareHandlersFactory. Content shares for platform value 15 are built and run in place. Every
 * other platform value is forwarded to ShareProxyActivity. Friend messages and invites always go
 * through a friends handler looked up by platform. Every path reports back through the given
 * Callback. When no handler exists, the callback receives a Failure with
 * CommonError.UNSUPPORTED_OPERATION instead of an exception being thrown.
 */
package com.ixtefen.sdk.android.share

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.activity.UnSupportedActivityResultCaller
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.share.handler.ShareHandlersFactory
import com.ixtefen.sdk.android.share.model.GameRequestParams
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.ui.ShareProxyActivity

class ShareManager(private val activity: Activity) {

    private fun shareToTiktok(
        content: ShareContent,
        callback: Callback<String?>
    ) {
        // The handler is built directly against the host activity rather than through
        // ShareProxyActivity, with an UnSupportedActivityResultCaller in place of a real result
        // caller.
        val shareContentHandler = ShareHandlersFactory.getShareContentHandler(
            activity = activity,
            activityResultCaller = UnSupportedActivityResultCaller(),
            platformType = 15,
            content = content
        )
        // A null handler means the factory has nothing for this platform and content pair, so the
        // caller gets a Failure and share is never invoked.
        if (shareContentHandler == null) {
            val error = CommonError.UNSUPPORTED_OPERATION
                .withCauseMessage("Share Handler not found")
            callback.onResult(Result.Failure(error))
            return
        }
        // The handler receives the caller's callback through this property rather than as a
        // share() argument, so it is assigned before share() starts.
        shareContentHandler.callback = callback
        shareContentHandler.share(content)
    }

    /**
     * Shares content to the given platform; platform 15 is handled directly,
     * all others go through [ShareProxyActivity].
     */
    fun share(
        @MSDKShareTo platform: Int,
        content: ShareContent,
        callback: Callback<String?>
    ) {
        // Only the exact value 15 takes the in-place path. Any other value, including ones no
        // handler supports, is passed on to ShareProxyActivity unchanged.
        when (platform) {
            15 -> {
                shareToTiktok(content, callback = callback)
            }

            else -> {
                ShareProxyActivity.share(
                    activity = activity,
                    shareTo = platform,
                    shareContent = content,
                    callback = callback
                )
            }
        }
    }

    /**
     * Shares a game message to friends on the specified platform.
     *
     * @param shareTo The platform to share with
     * @param gameRequestParams The parameters for the game request
     * @param friendUidList The list of friend UIDs to share the message with
     * @param callback The callback to handle the result of the operation
     */
    fun shareGameMessageToFriends(
        @MSDKShareTo shareTo: Int,
        gameRequestParams: GameRequestParams,
        friendUidList: List<String>,
        callback: Callback<String?>
    ) {
        val shareToFriendsHandler =
            ShareHandlersFactory.getShareToFriendsHandler(activity, platformType = shareTo)
        // When the factory returns no handler, the safe call yields null and the run block reports
        // the failure to the callback.
        shareToFriendsHandler?.shareGameMessageToFriends(
            params = gameRequestParams,
            friendUidList = friendUidList,
            callback = callback
        )
            ?: run {
                // Unlike the content-share path, no cause message is attached to this error.
                val error = CommonError.UNSUPPORTED_OPERATION.withCauseMessage(null)
                callback.onResult(Result.Failure(error))
            }
    }

    /**
     * Invites friends to a game for game request
     */
    fun inviteFriends(
        @MSDKUgcTo platform: Int,
        gameRequestParams: GameRequestParams,
        callback: Callback<String?>
    ) {
        val shareToFriendsHandler =
            ShareHandlersFactory.getShareToFriendsHandler(activity, platformType = platform)
        // This uses the same factory lookup as for friend messages, keyed by the invite platform.
        // A missing handler leads to the same UNSUPPORTED_OPERATION failure.
        shareToFriendsHandler?.inviteFriends(gameRequestParams, callback)
            ?: run {
                val error = CommonError.UNSUPPORTED_OPERATION.withCauseMessage(null)
                callback.onResult(Result.Failure(error))
            }
    }

}
