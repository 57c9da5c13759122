/*
 * Base LifecycleOwner whose LifecycleRegistry is set to a given starting state during
 * construction. The monitor uses it for activities that are not LifecycleOwners themselves.
 */
package com.ixtefen.sdk.android.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

@Suppress("LeakingThis")
internal open class ActivityLifecycleOwner(initialState: Lifecycle.State) : LifecycleOwner {

    // Lazy init - avoid use before registry init
    private val lifecycleRegistry: LifecycleRegistry by lazy { LifecycleRegistry(this) }

    init {
        // Stepping through CREATED, STARTED and RESUMED first means DESTROYED is reached from
        // RESUMED rather than directly from the registry's INITIALIZED start.
        if (initialState == Lifecycle.State.DESTROYED) {
            // Handles intermediate states when backwards operation is not allowed
            arrayOf(
                Lifecycle.State.CREATED,
                Lifecycle.State.STARTED,
                Lifecycle.State.RESUMED,
                Lifecycle.State.DESTROYED
            ).forEach {
                lifecycleRegistry.currentState = it
            }
        } else {
            lifecycleRegistry.currentState = initialState
        }
    }

    override fun getLifecycle(): LifecycleRegistry = lifecycleRegistry
}
