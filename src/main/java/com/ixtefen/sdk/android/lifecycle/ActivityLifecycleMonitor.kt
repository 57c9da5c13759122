/*
 * Supplies a LifecycleOwner for any activity, returning the activity itself when it already is
 * one. For other activities it keeps one owner per activity in a concurrent map keyed by class
 * simple name plus hash code. A LifecycleCallback registered through ActivityLifecycleCompat
 * drives that owner's registry. The monitor's own callbacks move a new owner out of INITIALIZED on
 * create and drop its map entry on destroy. All other callbacks go to a no-op proxy.
 */
package com.ixtefen.sdk.android.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap

/**
 * Monitor the activity life cycle and provide the [Lifecycle] via the [ActivityLifecycleOwner]
 * for an [Activity] that does not extend [LifecycleOwner].
 */
internal object ActivityLifecycleMonitor : Application.ActivityLifecycleCallbacks {

    /**
     * Entries are added only by getLifecycleOwner and removed only in onActivityDestroyed.
     */
    private val owners: ConcurrentHashMap<String, ActivityLifecycleOwner> = ConcurrentHashMap()

    // No-op implementation for the callbacks this monitor does not handle
    private val delegate: Application.ActivityLifecycleCallbacks =
        Proxy.newProxyInstance(
            Application.ActivityLifecycleCallbacks::class.java.classLoader,
            arrayOf(Application.ActivityLifecycleCallbacks::class.java),
            InvocationHandler { _, _, _ -> null }
        ) as Application.ActivityLifecycleCallbacks

    /**
     * Returns the [LifecycleOwner] of the [Activity]: the activity itself if it is one,
     * otherwise a cached [InitializedActivityLifecycleOwner], or a [DestroyedActivityLifecycleOwner]
     * when the activity is already finishing or destroyed.
     */
    fun getLifecycleOwner(activity: Activity): LifecycleOwner {
        if (activity is LifecycleOwner) {
            return activity
        }

        val key = activity::class.simpleName.orEmpty() + ":" + activity.hashCode()
        var owner = owners[key]
        if (owner != null) {
            return owner
        }

        // Not tracked yet and already going away
        if (activity.isDestroyed || activity.isFinishing) {
            // A new DESTROYED owner is built on each such call and is neither stored in the map
            // nor attached to any callbacks.
            return DestroyedActivityLifecycleOwner()
        }

        // Initialise the Lifecycle and register the listener
        owner = InitializedActivityLifecycleOwner()
        // The owner is stored before its callback is registered, so later lookups with the same
        // key return this instance. Its registry then advances as LifecycleCallback receives this
        // activity's events.
        owners[key] = owner

        ActivityLifecycleCompat.observeActivityLifecycle(
            activity,
            LifecycleCallback(owner.lifecycle)
        )

        return owner
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // The safe cast gives null when the activity is itself a LifecycleOwner, and then nothing
        // happens. For an untracked activity, this lookup creates and registers its owner.
        val owner = getLifecycleOwner(activity) as? ActivityLifecycleOwner

        // If the owner is still initialized, move it to the created state
        if (owner?.lifecycle?.currentState == Lifecycle.State.INITIALIZED) {
            owner?.lifecycle?.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        val key = activity::class.simpleName.orEmpty() + ":" + activity.hashCode()
        owners.remove(key)
    }

    override fun onActivityPaused(activity: Activity) {
        delegate.onActivityPaused(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        delegate.onActivityResumed(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        delegate.onActivitySaveInstanceState(activity, outState)
    }

    override fun onActivityStarted(activity: Activity) {
        delegate.onActivityStarted(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        delegate.onActivityStopped(activity)
    }
}
