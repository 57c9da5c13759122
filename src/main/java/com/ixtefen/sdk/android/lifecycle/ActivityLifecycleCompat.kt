/*
 * Forwards lifecycle callbacks for one specific activity to an observer, and detaches itself once
 * that activity is destroyed. observeActivityLifecycle wraps the observer in a filter keyed by
 * class simple name plus hash code. On Android 10 and above it registers the wrapper on the
 * activity; otherwise it registers it on MSDK.application. It returns the wrapper as the handle.
 * Calling unregister, or receiving the destroy event, removes the wrapper through the same branch
 * that registered it.
 */
package com.ixtefen.sdk.android.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK

internal object ActivityLifecycleCompat {
    fun observeActivityLifecycle(
        activity: Activity,
        observer: Application.ActivityLifecycleCallbacks
    ): ActivityLifecycleRegister {
        // For example, a MainActivity instance with hash code 1234 gives "MainActivity:1234".
        // Every callback rebuilds this string for the incoming activity and ignores events whose
        // string differs.
        val key = activity::class.simpleName.orEmpty() + ":" + activity.hashCode()
        val wrapper = ActivityLifecycleCallbackWrapper(key, observer) { wrapper ->
            if (BuildEnv.Version.isAndroid10orAbove()) {
                activity.unregisterActivityLifecycleCallbacks(wrapper)
            } else {
                MSDK.application.unregisterActivityLifecycleCallbacks(wrapper)
            }
        }
        if (BuildEnv.Version.isAndroid10orAbove()) {
            activity.registerActivityLifecycleCallbacks(wrapper)
        } else {
            MSDK.application.registerActivityLifecycleCallbacks(wrapper)
        }
        return wrapper
    }

    interface ActivityLifecycleRegister {
        fun unregister()
    }

    private class ActivityLifecycleCallbackWrapper(
        private val key: String,
        private val observer: Application.ActivityLifecycleCallbacks,
        private var unregisterAction: ((ActivityLifecycleCallbackWrapper) -> Unit)?
    ) : Application.ActivityLifecycleCallbacks,
        ActivityLifecycleRegister {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Registration at application level delivers events for every activity, so this check
            // is what limits the observer to the activity it was created for.
            if (key != activity::class.simpleName.orEmpty() + ":" + activity.hashCode()) {
                return
            }
            observer.onActivityCreated(activity, savedInstanceState)
        }

        override fun onActivityDestroyed(activity: Activity) {
            if (key != activity::class.simpleName.orEmpty() + ":" + activity.hashCode()) {
                return
            }
            observer.onActivityDestroyed(activity)
            // The observer gets the destroy event before the wrapper removes itself, so no later
            // events reach it.
            unregister()
        }

        override fun onActivityPaused(activity: Activity) {
            if (key != activity::class.simpleName.orEmpty() + ":" + activity.hashCode()) {
                return
            }
            observer.onActivityPaused(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            if (key != activity::class.simpleName.orEmpty() + ":" + activity.hashCode()) {
                return
            }
            observer.onActivityResumed(activity)
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            if (key != activity::class.simpleName.orEmpty() + ":" + activity.hashCode()) {
                return
            }
            observer.onActivitySaveInstanceState(activity, outState)
        }

        override fun onActivityStarted(activity: Activity) {
            if (key != activity::class.simpleName.orEmpty() + ":" + activity.hashCode()) {
                return
            }
            observer.onActivityStarted(activity)
        }

        override fun onActivityStopped(activity: Activity) {
            if (key != activity::class.simpleName.orEmpty() + ":" + activity.hashCode()) {
                return
            }
            observer.onActivityStopped(activity)
        }

        override fun unregister() {
            // Clearing the action after the first call turns any further unregister call into a
            // no-op.
            unregisterAction?.invoke(this)
            unregisterAction = null
        }
    }
}
