/*
 * Maps activity lifecycle callbacks onto the matching Lifecycle events of one LifecycleRegistry,
 * so the registry's state follows the activity it is registered for. Saving instance state has no
 * matching event and is handed to a no-op proxy. This class does no filtering of its own; the
 * monitor registers it through ActivityLifecycleCompat, so it receives events for a single
 * activity.
 */
package com.ixtefen.sdk.android.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

open class LifecycleCallback(private val lifecycleRegistry: LifecycleRegistry) :
    Application.ActivityLifecycleCallbacks {

    // No-op implementation for the callbacks not mapped to lifecycle events
    private val delegate =
        Proxy.newProxyInstance(
            Application.ActivityLifecycleCallbacks::class.java.classLoader,
            arrayOf(Application.ActivityLifecycleCallbacks::class.java),
            InvocationHandler { _, _, _ -> null }
        ) as Application.ActivityLifecycleCallbacks

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // handleLifecycleEvent moves the registry to the state that follows the event; for
        // example, ON_CREATE leads to CREATED, and ON_PAUSE leads back from RESUMED to STARTED.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onActivityDestroyed(activity: Activity) {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    }

    override fun onActivityPaused(activity: Activity) {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    }

    override fun onActivityResumed(activity: Activity) {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onActivityStarted(activity: Activity) {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onActivityStopped(activity: Activity) {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        delegate.onActivitySaveInstanceState(activity, outState)
    }
}
