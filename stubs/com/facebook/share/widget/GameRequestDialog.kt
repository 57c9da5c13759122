/*
 * Stand-in for the Facebook SDK's game request dialog (a social service, not rebuilt): it opens the
 * Facebook app's request screen, which is not on this machine, so every request answers cancel.
 */
package com.facebook.share.widget

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookCallback
import com.facebook.share.model.GameRequestContent

class GameRequestDialog(private val activity: Activity) {
    class Result(val requestId: String?, val requestRecipients: List<String>)

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<Result>) {
        (callbackManager as CallbackManagerImpl).callbacks[REQUEST_CODE] = { resultCode, data ->
            val id = data?.getStringExtra("request")
            if (resultCode == Activity.RESULT_OK && id != null) callback.onSuccess(Result(id, emptyList())) else callback.onCancel()
        }
    }

    fun createActivityResultContractForShowingDialog(callbackManager: CallbackManager?) =
        object : ActivityResultContract<GameRequestContent, CallbackManager.ActivityResultParameters>() {
            override fun createIntent(context: Context, input: GameRequestContent): Intent =
                Intent(ACTION).putExtra("content", input)

            override fun parseResult(resultCode: Int, intent: Intent?): CallbackManager.ActivityResultParameters {
                callbackManager?.onActivityResult(REQUEST_CODE, resultCode, intent)
                return CallbackManager.ActivityResultParameters(REQUEST_CODE, resultCode, intent)
            }

            // No Facebook app answers the request screen: the answer is a cancel, given at once
            override fun getSynchronousResult(context: Context, input: GameRequestContent) =
                SynchronousResult(parseResult(Activity.RESULT_CANCELED, null))
        }

    companion object {
        const val ACTION = "com.facebook.platform.GAME_REQUEST"
        private const val REQUEST_CODE = 0xface

        @JvmStatic
        fun canShow(): Boolean = true
    }
}
