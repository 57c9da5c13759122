/*
 * Keeps a concurrent set of observers. For each sent event, it launches one main-thread coroutine
 * that calls each observer in turn.
 */
package com.ixtefen.sdk.android.utils

import java.util.concurrent.CopyOnWriteArraySet

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * A simple bus that disseminates arbitrary events on the main thread to all
 * registered [Observer]s; an observer returning [EventResult.FINISHED] is removed.
 */
object EventBus {

    /**
     * Iteration runs over a copy-on-write snapshot, so registering or removing during dispatch
     * never throws and doesn't change the current pass. Adding an observer twice has no effect.
     */
    private val eventObservers = CopyOnWriteArraySet<Observer>()

    /**
     * Sends an arbitrary event [what] to all observers, causing them to execute
     * [Observer.onEvent].
     */
    fun sendEvent(what: Int) {
        // Returns immediately, and observers run later on the main thread in the order they
        // registered.
        @OptIn(DelicateCoroutinesApi::class)
        GlobalScope.launch(Dispatchers.Main) {
            val i:  MutableIterator<Observer> = eventObservers.iterator()

            while (i.hasNext()) {
                val observer =  i.next()
                val result = observer.onEvent(what)
                if (result == EventResult.FINISHED) {
                    // Removal goes through the set rather than the iterator, because copy-on-write
                    // iterators reject remove.
                    eventObservers.remove(observer)
                }
            }
        }
    }

    /**
     * Subscribe your receiver of the event to the bus
     */
    fun register(observer: Observer) {
        eventObservers.add(observer)
    }

    /**
     * Remove the receiver of the event from the bus
     */
    fun unregister(observer: Observer) {
        eventObservers.remove(observer)
    }

    enum class EventResult { CONTINUE, FINISHED }

    fun interface Observer {
        /**
         * Receive an arbitrary event [what], processing should follow accordingly
         * @param what specify the type of the event
         */
        fun onEvent(what: Int): EventResult
    }
}
