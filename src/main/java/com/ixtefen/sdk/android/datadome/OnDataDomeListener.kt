/*
 * Tells SDK code that the user left the DataDome captcha; DataDomeListener hands the DataDome
 * SDK's callback on to it.
 */
package com.ixtefen.sdk.android.datadome

import co.datadome.sdk.DataDomeSDKListener

interface OnDataDomeListener {
    fun onCancelled()
}

internal class DataDomeListener(private val listener: OnDataDomeListener) : DataDomeSDKListener() {
    override fun onCaptchaCancelled() = listener.onCancelled()
}
