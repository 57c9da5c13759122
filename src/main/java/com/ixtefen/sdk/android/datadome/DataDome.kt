/*
 * Wraps a lazily built DataDome SDK client and gates every use on privacy consent. Until
 * PrivacyPolicyManager.isAgreed() returns true, the cookie reads as empty, no interceptor is
 * offered, events are dropped and the SDK is never built.
 */
package com.ixtefen.sdk.android.datadome

import android.view.MotionEvent
import co.datadome.sdk.DataDomeEvent
import co.datadome.sdk.DataDomeInterceptor
import co.datadome.sdk.DataDomeSDK
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.privacy.PrivacyPolicyManager

class DataDome(bypassAcceptHeader: Boolean = false, listener: OnDataDomeListener? = null, cookie: String = "") {

    /**
     * Built on the first use after consent, so constructor options take effect only then; a
     * non-empty cookie seeds the new SDK.
     */
    private val dataDomeSDK by lazy {
        DataDomeSDK.with(MSDK.application, "YOUR_DATADOME_CLIENT_KEY", MSDK.versionName)
            .listener(listener?.let { DataDomeListener(it) })
            .bypassAcceptHeader(bypassAcceptHeader)
            .activateDatadomeLogger(Logger.isDebugLogEnabled())
            .backBehaviour(DataDomeSDK.BackBehaviour.GO_BACK)
            .apply {
                if (cookie.isNotEmpty()) {
                    setCookie(cookie)
                }
            }
    }

    val cookie: String
        get() = if (PrivacyPolicyManager.isAgreed()) dataDomeSDK.cookieWithAttributes else ""

    /**
     * Returning null without consent lets callers leave the interceptor out entirely.
     */
    fun interceptor(): DataDomeInterceptor? {
        return if (PrivacyPolicyManager.isAgreed()) DataDomeInterceptor(MSDK.application, dataDomeSDK) else null
    }

    fun trackEvent(event: DataDomeEvent?) {
        if (PrivacyPolicyManager.isAgreed()) dataDomeSDK.logEvent(event)
    }

    fun trackTouchEvent(event: MotionEvent) {
        if (PrivacyPolicyManager.isAgreed()) dataDomeSDK.handleTouchEvent(event)
    }
}
