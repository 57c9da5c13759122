/*
 * An ActivityResultCaller that refuses every registration. Both overloads end in an
 * IllegalAccessException, and the registry overload does this by delegating to the two-argument
 * one.
 */
package com.ixtefen.sdk.android.activity

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import androidx.activity.result.contract.ActivityResultContract

@JacocoExcludeGenerated
@Suppress("UNUSED_PARAMETER")
class UnSupportedActivityResultCaller : ActivityResultCaller {
    override fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>
    ): ActivityResultLauncher<I> {
        // No launcher is ever returned, so callers must not depend on registering through this
        // class.
        throw IllegalAccessException("registerForActivityResult is unsupported")
    }

    override fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        registry: ActivityResultRegistry,
        callback: ActivityResultCallback<O>
    ): ActivityResultLauncher<I> {
        // The registry argument is ignored.
        return registerForActivityResult(contract, callback)
    }
}
