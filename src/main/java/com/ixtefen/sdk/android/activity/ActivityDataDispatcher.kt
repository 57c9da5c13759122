/*
 * Delivers values to activities through one buffered channel per activity class, keyed by simple
 * class name, so every instance of a class shares a channel. subscribe creates or reuses the
 * channel and collects it on the main thread in the activity's lifecycleScope. send pushes without
 * suspending and drops the value when the buffer is full. Teardown happens through unsubscribe or
 * when the activity is destroyed while finishing.
 */
package com.ixtefen.sdk.android.activity

import android.app.Activity
import com.ixtefen.sdk.android.exts.whenDestroy
import com.ixtefen.sdk.android.lifecycle.ActivityLifecycleCompat
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.log.Logger
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

internal class ActivityDataDispatcher<T> {

    private val channelMap = ConcurrentHashMap<String, ActivityChannel<T>>()

    /**
     * Returns existing or creates new [ActivityChannel] for the given key.
     * Uses atomic [ConcurrentHashMap.putIfAbsent] so that only one channel is stored per key.
     */
    private fun getOrCreateChannel(key: String): ActivityChannel<T> {
        // A spare channel is built on each call and discarded if one exists; its Channel is lazy,
        // so nothing is allocated for it.
        val newChannel = ActivityChannel<T>()
        // putIfAbsent returns existing value if key exists, null if inserted new value
        return channelMap.putIfAbsent(key, newChannel) ?: newChannel
    }

    /**
     * Returns true if there are no active subscriptions.
     */
    fun isEmpty() = channelMap.isEmpty()

    /**
     * Sends a result to the subscribed activity without suspending.
     * Logs when the result could not be delivered to the channel.
     */
    fun send(activity: Activity, result: T) {
        val key = activity::class.simpleName.orEmpty()
        // With no subscribed channel the value is discarded without any log.
        val channel = channelMap[key]
        channel?.let {
            val sendResult = it.send(result)
            if (sendResult.isFailure) {
                Logger.i("Activity data dropped for '$key'")
            }
        }
    }

    fun subscribe(activity: Activity, onResult: (T) -> Unit) {
        val key = activity::class.simpleName.orEmpty()
        val channel = getOrCreateChannel(key)
        channel.subscribe(activity, onResult)
    }

    fun unsubscribe(activity: Activity) {
        val key = activity::class.simpleName.orEmpty()
        channelMap.remove(key)?.unsubscribe()
    }

    private inner class ActivityChannel<T> {

        private var lifecycleRegister: ActivityLifecycleCompat.ActivityLifecycleRegister? = null
        private var job: Job? = null

        // Buffered channel; when it is full, send() fails and the item is dropped
        private val channel by lazy { Channel<T>(Channel.BUFFERED) }

        fun send(value: T) = channel.trySend(value)

        fun subscribe(activity: Activity, onResult: (T) -> Unit) {

            // Unregister before register - handles case where same ActivityChannel is reused
            lifecycleRegister?.unregister()
            // A destroy that is not finishing, such as a configuration change, keeps the channel
            // and its buffered values for the recreated activity to collect.
            lifecycleRegister = activity.whenDestroy { act ->
                if (act.isFinishing) {
                    val actKey = act::class.simpleName.orEmpty()
                    channelMap.remove(actKey)?.unsubscribe()
                }
            }

            // Cancel existing job in case subscribe() is called multiple times
            job?.cancel()
            // receiveAsFlow hands each item to only one collector, so cancelling the old job first
            // sends values to the latest subscriber only.
            job = activity.lifecycleScope.launch(Dispatchers.Main) {
                channel.receiveAsFlow().collect { result ->
                    // Errors thrown by onResult are ignored
                    runCatching { onResult(result) }
                }
            }
        }

        fun unsubscribe() {
            lifecycleRegister?.unregister()
            job?.cancel()
            // Closing ends the collector's flow and makes later sends on this channel fail.
            channel.close()
        }
    }

}
