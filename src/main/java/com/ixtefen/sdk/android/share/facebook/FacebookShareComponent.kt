/* Facebook's friends handler (platform 3): game requests and invites through FacebookFriendsProxyActivity. */
package com.ixtefen.sdk.android.share.facebook

import android.app.Activity
import com.facebook.share.model.GameRequestContent
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.share.ShareComponent
import com.ixtefen.sdk.android.share.facebook.ui.FacebookFriendsProxyActivity
import com.ixtefen.sdk.android.share.handler.ShareToFriendsHandler
import com.ixtefen.sdk.android.share.model.GameRequestParams

internal class FacebookShareComponent : ShareComponent() {
    override val supportPlatformTypes: IntArray = intArrayOf(3)

    override fun buildShareToFriendsHandler(activity: Activity): ShareToFriendsHandler = FacebookFriendsHandler(activity)
}

internal class FacebookFriendsHandler(private val activity: Activity) : ShareToFriendsHandler {
    private fun content(params: GameRequestParams, recipients: List<String>?) = GameRequestContent.Builder()
        .setTitle(params.title)
        .setMessage(params.message)
        .setObjectId(params.objectId)
        .setRecipients(recipients)
        .build()

    override fun shareGameMessageToFriends(params: GameRequestParams, friendUidList: List<String>, callback: Callback<String?>) =
        FacebookFriendsProxyActivity.start(activity, content(params, friendUidList), callback)

    override fun inviteFriends(params: GameRequestParams, callback: Callback<String?>) =
        FacebookFriendsProxyActivity.start(activity, content(params, null), callback)
}
