/*
 * Registers result launchers directly on an ActivityResultRegistry under generated keys, and each
 * launcher unregisters itself after it delivers its first result. The registry owner is fetched
 * through registryOwnerProvider on every registration, so with the Fragment constructor the
 * fragment must be attached at that moment, or requireActivity throws.
 */
package com.ixtefen.sdk.android.activity

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.fragment.app.Fragment
import java.util.concurrent.atomic.AtomicInteger
import androidx.activity.result.contract.ActivityResultContract

class ActivityResultCallerCompat(
    private val registryOwnerProvider: () -> ActivityResultRegistryOwner
) : ActivityResultCaller {

    private companion object {
        /**
         * Gives each key a unique suffix across all instances, for example msdk_activity_rq#0 and then
         * msdk_activity_rq#1.
         */
        private val nextLocalRequestCode: AtomicInteger = AtomicInteger()
    }

    constructor(activity: ComponentActivity) : this({ activity })

    constructor(fragment: Fragment) : this(fragment::requireActivity)

    override fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>
    ): ActivityResultLauncher<I> {
        return registerForActivityResult(
            contract,
            registryOwnerProvider().getActivityResultRegistry(),
            callback
        )
    }

    override fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        registry: ActivityResultRegistry,
        callback: ActivityResultCallback<O>
    ): ActivityResultLauncher<I> {
        val holder: LauncherHolder<I> = LauncherHolder()
        // This register overload takes no LifecycleOwner, so nothing unregisters the launcher
        // automatically and the callback below does it.
        holder.launcher = registry.register(
            "msdk_activity_rq#" + nextLocalRequestCode.getAndIncrement(),
            contract
        ) { result: O ->
            callback.onActivityResult(result)
            // holder.launcher is assigned as soon as register returns, before the launcher can be
            // started, so it is set when a result arrives.
            holder.launcher?.unregister()
            holder.launcher = null
        }
        // Cannot be null here, because register just returned it.
        return holder.launcher!!
    }

    // Lets the result callback unregister its own launcher once it has fired.
    private class LauncherHolder<I> {
        var launcher: ActivityResultLauncher<I>? = null
    }
}
