/*
 * Activity helpers: a hook on the activity's destruction, a back-press handler, a launch that
 * reports a missing target as a failure, and the mapping of an activity result to a Result.
 */
package com.ixtefen.sdk.android.exts

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.lifecycle.ActivityLifecycleCompat
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.model.PlatformError
import java.io.File

/** Runs [block] when this activity is destroyed; the returned register removes the hook. */
internal fun Activity.whenDestroy(block: (Activity) -> Unit): ActivityLifecycleCompat.ActivityLifecycleRegister =
    ActivityLifecycleCompat.observeActivityLifecycle(this, object : Application.ActivityLifecycleCallbacks by noOpDelegate() {
        override fun onActivityDestroyed(activity: Activity) = block(activity)
    })

/** Handles the back press with [block] while the returned callback is enabled. */
fun ComponentActivity.onBackPressed(block: (OnBackPressedCallback) -> Unit): OnBackPressedCallback =
    object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = block(this)
    }.also { onBackPressedDispatcher.addCallback(this, it) }

/** Launches [intent]; a target that cannot be started gives CANNOT_START_ACTIVITY. */
fun launchSafely(launcher: ActivityResultLauncher<Intent>, intent: Intent): Result<String> = try {
    launcher.launch(intent)
    Result.SUCCESS
} catch (e: ActivityNotFoundException) {
    Result.Failure(PlatformError.CANNOT_START_ACTIVITY.withCause(e))
}

/** RESULT_OK gives [data]; otherwise [error], or USER_CANCELLED when there is none. */
fun ActivityResult.mapToResult(data: String, error: MSDKError?): Result<String?> =
    if (resultCode == Activity.RESULT_OK) Result.Success(data) else Result.Failure(error ?: CommonError.USER_CANCELLED)

/** The SDK's own folder in the cache directory. */
fun Context.getMSDKCacheDir(): File = File(cacheDir, "msdk").apply { mkdirs() }

/** Starts [intent] when something can handle it; false otherwise. */
fun Context.startActivitySafely(intent: Intent): Boolean {
    if (!intent.isValid()) return false
    startActivity(intent)
    return true
}
