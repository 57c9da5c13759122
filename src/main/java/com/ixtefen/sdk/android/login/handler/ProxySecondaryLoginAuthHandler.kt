/*
 * A web page's secondary login (LoginCoreJsInterface): it starts LoginProxyActivity for the platform,
 * which is singleTask, so Android hands the start to the login screen under the closed web screen;
 * that screen runs the platform's login handler in place of its own and reports its result. A start
 * that fails is kept for that login's LoginWebAuthHandler, which reads the screen's
 * CLOSE_WEBVIEW_BY_SECONDARY_LOGIN result and reports the failure in its place.
 */
package com.ixtefen.sdk.android.login.handler

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.activity.ActivityCompat
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.ui.LoginProxyActivity

internal class ProxySecondaryLoginAuthHandler(private val activity: Activity, override val platformType: Int) :
    SecondaryLoginAuthHandler {

    override fun authorize(loginParams: LoginParams) {
        val started = ActivityCompat.registerForActivityResult(activity, LoginProxyActivity.createIntent(activity, loginParams)) {}
        result = started as? Result.Failure
    }

    companion object {
        /** The last secondary login's failed start, until the closed web login takes it. */
        private var result: Result<AuthToken>? = null

        fun takeResult(): Result<AuthToken>? = result.also { result = null }
    }
}
