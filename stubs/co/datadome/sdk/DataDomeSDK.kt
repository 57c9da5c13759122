/*
 * Stand-in for the DataDome bot-protection SDK (co.datadome.sdk), which no registry serves. It
 * keeps the configured options and, for the app as the SDK does, the DataDome cookie (in the app's
 * preferences, so every client built later sends it); it records events and shows no captcha.
 */
package co.datadome.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.MotionEvent

class DataDomeSDK private constructor() {
    enum class BackBehaviour { GO_BACK, BLOCKED }

    class Builder internal constructor(val application: Application, val key: String, val version: String) {
        internal var listener: DataDomeSDKListener? = null
        internal var bypassAcceptHeader = false
        internal var userAgent: String? = null
        internal var backBehaviour = BackBehaviour.GO_BACK
        internal var loggerActive = false
        internal val events = mutableListOf<DataDomeEvent>()

        /** The DataDome cookie, as the server last set it (name=value plus attributes). */
        var cookieWithAttributes: String
            get() = cookies.getString(COOKIE_KEY, "").orEmpty()
            internal set(value) = cookies.edit().putString(COOKIE_KEY, value).apply()

        private val cookies get() = application.getSharedPreferences("co.datadome.sdk", Context.MODE_PRIVATE)

        fun listener(listener: DataDomeSDKListener?) = apply { this.listener = listener }
        fun bypassAcceptHeader(bypass: Boolean) = apply { bypassAcceptHeader = bypass }
        fun activateDatadomeLogger(active: Boolean) = apply { loggerActive = active }
        fun backBehaviour(behaviour: BackBehaviour) = apply { backBehaviour = behaviour }
        fun agent(userAgent: String) = apply { this.userAgent = userAgent }
        fun setCookie(cookie: String) = apply { cookieWithAttributes = cookie }
        fun logEvent(event: DataDomeEvent?) { event?.let { synchronized(events) { events += it } } }
        fun handleTouchEvent(event: MotionEvent) { logEvent(DataDomeEvent(TOUCH_EVENT, event.action.toString())) }
    }

    companion object {
        const val TOUCH_EVENT = 1
        private const val COOKIE_KEY = "datadome"

        @JvmStatic
        fun with(application: Application, key: String, version: String) = Builder(application, key, version)
    }
}

/** An app event reported to DataDome. */
class DataDomeEvent(val code: Int, val message: String)

/** Told about the captcha flow; this stand-in reports only a captcha that cannot be passed. */
open class DataDomeSDKListener {
    open fun onCaptchaCancelled() {}
}

/** The screen the real SDK shows its captcha page in (a WebView with id [g_2.a]). */
open class CaptchaActivity : Activity()

/** Resource ids of the DataDome SDK. */
object g_2 {
    const val a = 0x0dd00001
}
