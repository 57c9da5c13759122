/*
 * Holds one configured DataDome SDK builder so the app can obtain an HTTP interceptor, forward
 * touch and custom events, and read the current cookie. The builder is set up once in init from
 * the context GGPlatform returns. Every later call reuses that same builder.
 */
package com.zalsabex.sdk.networking

import android.app.Application
import android.view.MotionEvent
import co.datadome.sdk.DataDomeEvent
import co.datadome.sdk.DataDomeInterceptor
import co.datadome.sdk.DataDomeSDK
import co.datadome.sdk.DataDomeSDKListener
import com.zalsabex.sdk.GGPlatform

class DataDome(
    bypassAcceptHeader: Boolean = false,
    listener: DataDomeSDKListener? = null,
    blockUa: Boolean = false,
    userAgent: String = "",
    cookie: String = ""
) {
    private val dataDomeSDK: DataDomeSDK.Builder

    init {
        // The context must be an Application. Otherwise the cast throws and construction fails.
        val application = GGPlatform.getApplicationContext() as Application
        this.dataDomeSDK = DataDomeSDK.with(
            application,
            "SOME_RANDOM_STRING",
            "4.0.31"
        )
            .listener(listener)
            .bypassAcceptHeader(bypassAcceptHeader)
            .activateDatadomeLogger(false)
            .backBehaviour(DataDomeSDK.BackBehaviour.GO_BACK)

        // blockUa takes precedence over userAgent. An empty userAgent with blockUa false leaves
        // agent unset.
        if (blockUa) {
            this.dataDomeSDK.agent("BLOCKUA")
        } else if (userAgent.isNotEmpty()) {
            this.dataDomeSDK.agent(userAgent)
        }

        // An empty cookie skips setCookie.
        if (cookie.isNotEmpty()) {
            this.dataDomeSDK.setCookie(cookie)
        }
    }

    /**
     * Each call creates a new interceptor around the shared builder.
     */
    fun interceptor() = DataDomeInterceptor(
        GGPlatform.getApplicationContext() as Application,
        this.dataDomeSDK
    )

    fun trackTouchEvent(event: MotionEvent) {
        dataDomeSDK.handleTouchEvent(event)
    }

    fun trackEvent(event: DataDomeEvent?) {
        dataDomeSDK.logEvent(event)
    }

    fun getCookie(): String {
        return this.dataDomeSDK.cookieWithAttributes
    }
}
