/*
 * Runs a proxy activity that shows a Facebook game request and reports back as an activity result.
 * start registers a result listener with ActivityCompat and passes the content as an intent extra.
 * onCreate reads the content from the intent, or from saved state after recreation, builds the
 * launcher and launches it once. The Facebook callback turns cancel, error or success into
 * setResult. setResult ends the activity with RESULT_OK and no data, or with RESULT_CANCELED and a
 * serialized MSDKError that the listener in start decodes.
 */
package com.ixtefen.sdk.android.share.facebook.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookOperationCanceledException
import com.facebook.share.model.GameRequestContent
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.activity.ActivityCompat
import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import com.ixtefen.sdk.android.exts.mapToResult
import com.ixtefen.sdk.android.exts.onBackPressed
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.facebook.share.widget.GameRequestDialog

@JacocoExcludeGenerated
internal class FacebookFriendsProxyActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_CONTENT_KEY = "EXTRA_CONTENT_KEY"

        private const val RESULT_ERROR_KEY = "RESULT_ERROR_KEY"

        fun start(
            activity: Activity,
            content: GameRequestContent,
            callback: Callback<String?>,
        ) {
            val intent = Intent(activity, FacebookFriendsProxyActivity::class.java)
            intent.putExtra(EXTRA_CONTENT_KEY, content)

            val result = ActivityCompat.registerForActivityResult(activity, intent) { result ->
                val error =
                    result.data?.let {
                        // From Android 13 the typed getter is used; older versions use the untyped
                        // one with a safe cast, so a missing or foreign extra gives a null error.
                        if (BuildEnv.Version.isAndroid13orAbove()) {
                            it.getSerializableExtra(RESULT_ERROR_KEY, MSDKError::class.java)
                        } else {
                            it.getSerializableExtra(RESULT_ERROR_KEY) as? MSDKError
                        }
                    }

                callback.onResult(
                    result.mapToResult(Result.SUCCESS.data, error),
                )
            }

            // Only a Failure from registration is reported here; otherwise the callback fires
            // later from the listener above.
            if (result is Result.Failure) {
                callback.onResult(result)
            }
        }
    }

    private val activityCompat = ActivityCompat(this)

    private var content: GameRequestContent? = null

    private fun createGameRequestLauncher(): ActivityResultLauncher<GameRequestContent>? {
        // When GameRequestDialog.canShow() is false the activity finishes with UNSUPPORTED_OPERATION and no launcher
        // is returned, so onCreate launches nothing.
        if (!GameRequestDialog.canShow()) {
            setResult(CommonError.UNSUPPORTED_OPERATION)
            return null
        }

        val callbackManager = CallbackManager.Factory.create()
        val dialog = GameRequestDialog(this)
        dialog.registerCallback(
            callbackManager,
            object : FacebookCallback<GameRequestDialog.Result> {

                override fun onCancel() {
                    setResult(CommonError.USER_CANCELLED)
                }

                override fun onError(error: FacebookException) {
                    // A FacebookOperationCanceledException counts as a user cancel, the same as
                    // onCancel; any other exception becomes UNKNOWN_ERROR carrying its message.
                    if (error is FacebookOperationCanceledException) {
                        setResult(CommonError.USER_CANCELLED)
                    } else {
                        setResult(CommonError.UNKNOWN_ERROR.withCauseMessage(error.message))
                    }
                }

                override fun onSuccess(result: GameRequestDialog.Result) {
                    setResult(null)
                }
            },
        )

        // The outcome is delivered through the callback registered above.
        return registerForActivityResult(dialog.createActivityResultContractForShowingDialog(callbackManager)) { }
    }

    private fun setResult(error: MSDKError?) {
        val result =
            if (error == null) {
                ActivityResult(RESULT_OK, null)
            } else {
                ActivityResult(RESULT_CANCELED, Intent().putExtra(RESULT_ERROR_KEY, error))
            }
        activityCompat.finish(result)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state takes priority over the intent, since after recreation the content comes
        // from onSaveInstanceState.
        val initContent =
            if (savedInstanceState == null) {
                if (BuildEnv.Version.isAndroid13orAbove()) {
                    intent.getParcelableExtra(EXTRA_CONTENT_KEY, GameRequestContent::class.java)
                } else {
                    intent.getParcelableExtra<Parcelable>(EXTRA_CONTENT_KEY) as? GameRequestContent
                }
            } else {
                if (BuildEnv.Version.isAndroid13orAbove()) {
                    savedInstanceState.getParcelable(EXTRA_CONTENT_KEY, GameRequestContent::class.java)
                } else {
                    savedInstanceState.getParcelable<Parcelable>(EXTRA_CONTENT_KEY) as? GameRequestContent
                }
            }

        // Without readable content the activity finishes with INVALID_PARAMETERS before any
        // launcher is registered.
        if (initContent == null) {
            setResult(CommonError.INVALID_PARAMETERS)
            return
        } else {
            content = initContent
        }

        // Back presses are routed to activityCompat.cancel instead of the default handling.
        onBackPressed { activityCompat.cancel() }
        val launcher = createGameRequestLauncher()
        // Launching only when savedInstanceState is null keeps a recreated activity from opening a
        // second request, while the re-registered launcher still receives the result of the first
        // one.
        if (savedInstanceState == null && launcher != null) {
            launcher.launch(initContent)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Storing content lets a recreated activity restore it from the bundle; it is null only if
        // onCreate finished early.
        outState.putParcelable(EXTRA_CONTENT_KEY, content)
    }
}
