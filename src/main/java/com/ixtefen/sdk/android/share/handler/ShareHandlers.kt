package com.ixtefen.sdk.android.share.handler

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.share.model.GameRequestParams
import com.ixtefen.sdk.android.share.model.ShareContent

/** The screen a share runs in: it holds the content and takes the handler's result. */
interface ShareContentOwner : Callback<String> {
    val content: ShareContent?
}

interface ShareToFriendsHandler {
    fun shareGameMessageToFriends(params: GameRequestParams, friendUidList: List<String>, callback: Callback<String?>)

    fun inviteFriends(params: GameRequestParams, callback: Callback<String?>)
}
