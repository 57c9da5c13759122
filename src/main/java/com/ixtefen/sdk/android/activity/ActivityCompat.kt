/*
 * Starts an activity with a callback for its result that outlives the starter's registry (the
 * callback is kept in ActivityResultCallbackRegistry, keyed in the intent), and ends the started
 * activity with a result that reaches that callback.
 */
package com.ixtefen.sdk.android.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.model.PlatformError
import com.ixtefen.sdk.android.exts.withCause

class ActivityCompat(private val activity: Activity) {
    /** Ends the activity with [result], handing it to the callback it was started with. */
    fun finish(result: ActivityResult) {
        activity.setResult(result.resultCode, result.data)
        ActivityResultCallbackRegistry.setResult(activity, result)
        activity.finish()
    }

    fun cancel() = finish(ActivityResult(Activity.RESULT_CANCELED, null))

    companion object {
        fun registerForActivityResult(
            activity: Activity,
            intent: Intent,
            callback: ActivityResultCallback<ActivityResult>,
        ): Result<*> {
            ActivityResultCallbackRegistry.register(activity, intent, callback)
            return try {
                activity.startActivity(intent)
                Result.SUCCESS
            } catch (e: ActivityNotFoundException) {
                Result.Failure(PlatformError.CANNOT_START_ACTIVITY.withCause(e))
            }
        }
    }
}
