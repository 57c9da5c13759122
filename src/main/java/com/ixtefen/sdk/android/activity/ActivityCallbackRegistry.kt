/*
 * Keeps callbacks in a concurrent map keyed by the activity's simple class name plus its hashCode,
 * and writes that key into a Bundle so the same Bundle can later find or remove the callback.
 * getCallback and unregister do nothing useful unless register has already put the key into that
 * Bundle.
 */
package com.ixtefen.sdk.android.activity

import android.app.Activity
import android.os.Bundle
import java.util.concurrent.ConcurrentHashMap

open class ActivityCallbackRegistry<T> {

    private val callbacks =
        ConcurrentHashMap<String, T?>()

    companion object {
        private const val EXTRA_CALLBACK_KEY = "EXTRA_CALLBACK_KEY"
    }

    private fun getKey(bundle: Bundle):String? {
       return bundle.getString(EXTRA_CALLBACK_KEY)
    }

    fun getCallback(bundle: Bundle): T? {
        val key = getKey(bundle) ?: return null
        return callbacks[key]
    }

    fun register(activity: Activity, bundle: Bundle, callback: T) {
        val activityName = activity::class.simpleName.orEmpty()
        val key = "$activityName:${activity.hashCode()}"
        callbacks[key] = callback
        bundle.putString(EXTRA_CALLBACK_KEY, key)
    }

    fun unregister(bundle: Bundle) {
        val key = getKey(bundle) ?: return
        callbacks.remove(key)
    }

}
