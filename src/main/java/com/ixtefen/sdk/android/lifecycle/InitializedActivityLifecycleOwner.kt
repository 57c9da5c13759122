package com.ixtefen.sdk.android.lifecycle

import androidx.lifecycle.Lifecycle

/**
 * On the first lookup of an activity, the [ActivityLifecycleMonitor] returns this [LifecycleOwner]
 * with its [Lifecycle] in the INITIALIZED state.
 * After that, the [onActivityCreated] listener in [ActivityLifecycleMonitor] will handle CREATE [Lifecycle.Event]
 */
internal class InitializedActivityLifecycleOwner :
    ActivityLifecycleOwner(initialState = Lifecycle.State.INITIALIZED)
