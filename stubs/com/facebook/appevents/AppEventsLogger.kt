/* Stand-in for the Facebook SDK's app event logger (an analytics service, not rebuilt): records events, sends nothing. */
package com.facebook.appevents

import android.content.Context
import android.os.Bundle

class AppEventsLogger private constructor() {
    class Event(val name: String, val valueToSum: Double, val parameters: Bundle?)

    fun logEvent(eventName: String, valueToSum: Double, parameters: Bundle?) {
        events.add(Event(eventName, valueToSum, parameters))
    }

    companion object {
        /** Every event logged in this process, oldest first. */
        @JvmField
        val events = mutableListOf<Event>()

        @JvmStatic
        fun newLogger(context: Context) = AppEventsLogger()
    }
}
