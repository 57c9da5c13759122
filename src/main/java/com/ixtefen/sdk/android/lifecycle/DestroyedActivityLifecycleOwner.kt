package com.ixtefen.sdk.android.lifecycle

import androidx.lifecycle.Lifecycle

/**
 * The [ActivityLifecycleMonitor] returns this [LifecycleOwner] for an activity that is already
 * finishing or destroyed; its [Lifecycle] is in the DESTROYED state.
 */
internal class DestroyedActivityLifecycleOwner :
    ActivityLifecycleOwner(initialState = Lifecycle.State.DESTROYED)
