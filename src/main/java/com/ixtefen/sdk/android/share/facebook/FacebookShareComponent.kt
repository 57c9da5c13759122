/*
 * Facebook's share handler (platform 3): text and links, and images (FacebookShareImageContent), through
 * Facebook's share dialog, or Messenger's message dialog where only it can show the content. Its friends
 * handler: game requests and invites through FacebookFriendsProxyActivity.
 */
package com.ixtefen.sdk.android.share.facebook

import android.app.Activity
import android.net.Uri
import androidx.activity.result.ActivityResultCaller
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookOperationCanceledException
import com.facebook.share.Sharer
import com.facebook.share.model.GameRequestContent
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.MessageDialog
import com.facebook.share.widget.ShareDialog
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.share.ShareComponent
import com.ixtefen.sdk.android.share.facebook.model.FacebookShareImageContent
import com.ixtefen.sdk.android.share.facebook.ui.FacebookFriendsProxyActivity
import com.ixtefen.sdk.android.share.handler.ShareContentHandler
import com.ixtefen.sdk.android.share.handler.ShareToFriendsHandler
import com.ixtefen.sdk.android.share.model.GameRequestParams
import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.model.ShareTextContent
import java.io.File

/**
 * Offers itself for platform type 3 only.
 */
internal class FacebookShareComponent : ShareComponent() {
    override val supportPlatformTypes: IntArray = intArrayOf(3)

    /**
     * Any other content type yields null, so no handler is found for it; platformType is not
     * consulted.
     */
    override fun <T : ShareContent> buildShareContentHandler(
        platformType: Int,
        content: T,
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
    ): ShareContentHandler<*>? =
        if (content is ShareTextContent || content is FacebookShareImageContent) FacebookContentHandler(activity, activityResultCaller) else null

    /**
     * Never null; the handler is bound to the activity it is built for.
     */
    override fun buildShareToFriendsHandler(activity: Activity): ShareToFriendsHandler = FacebookFriendsHandler(activity)
}

/**
 * The handler is itself the FacebookCallback of both dialogs, so success, cancel and error all end
 * in the same callback.
 */
internal class FacebookContentHandler(activity: Activity, activityResultCaller: ActivityResultCaller) :
    ShareContentHandler<ShareContent>(activity), FacebookCallback<Sharer.Result> {
    /**
     * Shared by both dialogs and their result contracts; it routes each dialog's activity result
     * to this object's onSuccess, onCancel or onError.
     */
    private val callbackManager = CallbackManager.Factory.create()

    // the first dialog that can show the content runs it; launchers are registered while the screen is created
    private val dialogs = listOf(ShareDialog(activity), MessageDialog(activity))
    /**
     * Launchers keep the order of dialogs, so the index found in share selects the matching
     * launcher. The result lambda is empty because the outcome arrives through callbackManager.
     */
    private val launchers = dialogs.map {
        it.registerCallback(callbackManager, this)
        activityResultCaller.registerForActivityResult(it.createActivityResultContractForShowingDialog(callbackManager)) { }
    }

    /**
     * Content is validated first, then converted, then shown by the first dialog that accepts it.
     * Each failure is reported through fail.
     */
    override fun share(content: ShareContent) {
        val facebookContent = when {
            content.isInvalid() -> null
            // A blank link gives no content URL and blank hashtags give no hashtag. For example,
            // link "" and hashtags "#x" share only the quote and "#x".
            content is ShareTextContent -> ShareLinkContent.Builder()
                .setContentUrl(content.link.takeIf { it.isNotBlank() }?.let(Uri::parse))
                .setQuote(content.content)
                .setShareHashtag(content.hashtags.takeIf { it.isNotBlank() }?.let { ShareHashtag.Builder().setHashtag(it).build() })
                .build()
            // fileUri is used when set, otherwise filePath as a file Uri. The !! holds because
            // isInvalid already rejected any image with no fileUri and no existing file.
            content is FacebookShareImageContent -> SharePhotoContent.Builder()
                .addPhotos(content.images.map { SharePhoto.Builder().setImageUrl(it.fileUri ?: Uri.fromFile(File(it.filePath!!))).build() })
                .build()
            else -> null
        } ?: return fail(CommonError.INVALID_PARAMETERS.withCauseMessage("Invalid share content"))
        // ShareDialog is tried before MessageDialog.
        val dialog = dialogs.indexOfFirst { it.canShow(facebookContent) }
        if (dialog < 0) return fail(CommonError.UNSUPPORTED_OPERATION.withCauseMessage("No Facebook app can show this content"))
        launchers[dialog].launch(facebookContent)
    }

    /**
     * When no callback is set, the failure is dropped.
     */
    private fun fail(error: MSDKError) {
        callback?.onResult(Result.Failure(error))
    }

    override fun onSuccess(result: Sharer.Result) {
        callback?.onResult(Result.SUCCESS)
    }

    override fun onCancel() = fail(CommonError.USER_CANCELLED)

    /**
     * A FacebookOperationCanceledException counts as USER_CANCELLED; every other error becomes
     * UNKNOWN_ERROR with its message.
     */
    override fun onError(error: FacebookException) =
        fail(if (error is FacebookOperationCanceledException) CommonError.USER_CANCELLED else CommonError.UNKNOWN_ERROR.withCauseMessage(error.message))
}

internal class FacebookFriendsHandler(private val activity: Activity) : ShareToFriendsHandler {
    /**
     * Title, message and objectId are copied as given; recipients is the friend list for game
     * messages and null for invites.
     */
    private fun content(params: GameRequestParams, recipients: List<String>?) = GameRequestContent.Builder()
        .setTitle(params.title)
        .setMessage(params.message)
        .setObjectId(params.objectId)
        .setRecipients(recipients)
        .build()

    /**
     * Both requests run in FacebookFriendsProxyActivity, which receives the callback.
     */
    override fun shareGameMessageToFriends(params: GameRequestParams, friendUidList: List<String>, callback: Callback<String?>) =
        FacebookFriendsProxyActivity.start(activity, content(params, friendUidList), callback)

    override fun inviteFriends(params: GameRequestParams, callback: Callback<String?>) =
        FacebookFriendsProxyActivity.start(activity, content(params, null), callback)
}
