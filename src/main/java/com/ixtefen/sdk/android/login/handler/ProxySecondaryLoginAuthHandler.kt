/*
 * A web page's secondary login (LoginCoreJsInterface): the platform's own login handler runs in a new
 * LoginProxyActivity, and its token or error is kept for the login whose web screen the page closed.
 * That login's LoginWebAuthHandler reads the screen's CLOSE_WEBVIEW_BY_SECONDARY_LOGIN result and
 * reports the kept result in its place.
 */
package com.ixtefen.sdk.android.login.handler

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.activity.ActivityCompat
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.ui.LoginProxyActivity
import com.ixtefen.sdk.android.login.web.ui.LoginWebAuthActivity

internal class ProxySecondaryLoginAuthHandler(private val activity: Activity, override val platformType: Int) :
    SecondaryLoginAuthHandler {

    override fun authorize(loginParams: LoginParams) {
        result = null
        val started = ActivityCompat.registerForActivityResult(activity, LoginProxyActivity.createIntent(activity, loginParams)) {
            result = LoginWebAuthActivity.handleActivityResult(it)
        }
        if (started is Result.Failure) result = started
    }

    companion object {
        /** The last secondary login's result, until the closed web login takes it. */
        private var result: Result<AuthToken>? = null

        fun takeResult(): Result<AuthToken>? = result.also { result = null }
    }
}
