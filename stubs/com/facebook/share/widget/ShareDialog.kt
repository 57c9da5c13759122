/*
 * Stand-in for the Facebook SDK's share and message dialogs (a social service, not rebuilt). Each opens
 * its app's share screen, which is not on this machine, so every share answers cancel, as the activity
 * result that reaches the callback manager. A dialog shows only what its app could: ShareDialog shows
 * links (Facebook's web share page) and, with the Facebook app installed, photos; MessageDialog needs the
 * Messenger app.
 */
package com.facebook.share.widget

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContract
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookCallback
import com.facebook.share.Sharer
import com.facebook.share.model.ShareContent
import com.facebook.share.model.SharePhotoContent

abstract class FacebookDialogBase(private val activity: Activity, private val requestCode: Int, private val action: String) {
    abstract fun canShow(content: ShareContent): Boolean

    protected fun isInstalled(packageName: String) = try {
        activity.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<Sharer.Result>) {
        (callbackManager as CallbackManagerImpl).callbacks[requestCode] = { resultCode, data ->
            if (resultCode == Activity.RESULT_OK) callback.onSuccess(Sharer.Result(data?.getStringExtra("postId"))) else callback.onCancel()
        }
    }

    fun createActivityResultContractForShowingDialog(callbackManager: CallbackManager?) =
        object : ActivityResultContract<ShareContent, CallbackManager.ActivityResultParameters>() {
            override fun createIntent(context: Context, input: ShareContent): Intent = Intent(action)

            override fun parseResult(resultCode: Int, intent: Intent?): CallbackManager.ActivityResultParameters {
                callbackManager?.onActivityResult(requestCode, resultCode, intent)
                return CallbackManager.ActivityResultParameters(requestCode, resultCode, intent)
            }

            // No app answers the share screen: the answer is a cancel, given at once
            override fun getSynchronousResult(context: Context, input: ShareContent) =
                SynchronousResult(parseResult(Activity.RESULT_CANCELED, null))
        }
}

class ShareDialog(activity: Activity) : FacebookDialogBase(activity, 0xface + 1, "com.facebook.platform.action.request.FEED_DIALOG") {
    override fun canShow(content: ShareContent) = content !is SharePhotoContent || isInstalled("com.facebook.katana")
}

class MessageDialog(activity: Activity) : FacebookDialogBase(activity, 0xface + 2, "com.facebook.platform.action.request.MESSAGE_DIALOG") {
    override fun canShow(content: ShareContent) = isInstalled("com.facebook.orca")
}
