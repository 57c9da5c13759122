package com.ixtefen.sdk.android.login.facebook

import android.app.Activity
import android.os.Bundle
import com.facebook.appevents.AppEventsLogger

/** Logs the game's app events to Facebook's app event logger. */
object FacebookLogger {
    @JvmStatic
    fun logEvent(activity: Activity, eventName: String, valueToSum: Double, parameters: Bundle?) {
        AppEventsLogger.newLogger(activity).logEvent(eventName, valueToSum, parameters)
    }
}
