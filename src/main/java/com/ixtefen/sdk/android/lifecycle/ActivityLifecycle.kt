package com.ixtefen.sdk.android.lifecycle

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope

/**
 * Returns the current [Lifecycle] from the [LifecycleOwner] of the [Activity],
 * which is retrieved via [ActivityLifecycleMonitor].
 */
val Activity.lifecycle: Lifecycle
    get() = lifecycleOwner.lifecycle

/**
 * Returns the [LifecycleOwner] of the [Activity] via [ActivityLifecycleMonitor]
 */
val Activity.lifecycleOwner: LifecycleOwner
    get() = ActivityLifecycleMonitor.getLifecycleOwner(this)

/**
 * Returns the lifecycle coroutine scope of the [Activity] via [ActivityLifecycleMonitor]
 */
val Activity.lifecycleScope: CoroutineScope
    get() = lifecycleOwner.lifecycleScope
