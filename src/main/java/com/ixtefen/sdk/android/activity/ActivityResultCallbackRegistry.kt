/*
 * Ties a launched activity to a result callback by putting a new Bundle into the launch intent and
 * registering the callback under that Bundle. The launched activity later calls setResult, which
 * finds the Bundle in its own intent and hands the result to the matching callback.
 */
package com.ixtefen.sdk.android.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

object ActivityResultCallbackRegistry :
    ActivityCallbackRegistry<ActivityResultCallback<*>>() {
    private const val EXTRA_BUNDLE_KEY = "EXTRA_BUNDLE_KEY"

    fun register(
        activity: Activity,
        intent: Intent,
        callback: ActivityResultCallback<*>
    ) {
        val bundle = Bundle()
        intent.putExtra(EXTRA_BUNDLE_KEY, bundle)
        register(
            activity,
            bundle,
            callback
        )
    }

    @Suppress("UNCHECKED_CAST")
    fun setResult(
        activity: Activity,
        result: ActivityResult
    ) {
        // If the activity was not started through register(), there is no Bundle and nothing
        // happens.
        val bundle = activity.intent.getBundleExtra(EXTRA_BUNDLE_KEY)
        if (bundle != null) {
            val callback = getCallback(bundle) as ActivityResultCallback<ActivityResult>?
            unregister(bundle)
            callback?.onActivityResult(result)
        }
    }
}
