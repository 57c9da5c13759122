/*
 * The screen a login runs in: it builds the platform's auth handler with itself as the activity and the
 * ActivityResultCaller, authorizes, and ends with the handler's token or error as its result. It is also
 * the app's receiver of the web login redirect (LoginConstants.REDIRECT_URL, manifest intent filter): the
 * browser's redirect reaches it as a new intent. Being singleTask, it also gets a web page's secondary
 * login (ProxySecondaryLoginAuthHandler) as a new intent, and runs that login in place of its own.
 */
package com.ixtefen.sdk.android.login.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.activity.ActivityCompat
import com.ixtefen.sdk.android.activity.ActivityResultCallerCompat
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.handler.LoginHandlersFactory
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.web.ui.LoginWebAuthActivity
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.webview.NewIntentListeners

class LoginProxyActivity : ComponentActivity(), LoginAuthHandler.LoginAuthOwner {
    private var params: LoginParams? = null
    private var finished = false

    override fun getLoginParams(): LoginParams? = params

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        params = loginParams(intent)
        val loginParams = params
            ?: return onResult(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage("No login params")))
        val handler = LoginHandlersFactory.getAuthHandler(this, this, loginParams.platformType)
            ?: return onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage("Login handler not found")))
        if (savedInstanceState == null) handler.authorize(loginParams)
    }

    private fun loginParams(intent: Intent): LoginParams? = if (BuildEnv.Version.isAndroid13orAbove()) {
        intent.getParcelableExtra(EXTRA_LOGIN_PARAMS, LoginParams::class.java)
    } else {
        @Suppress("DEPRECATION") intent.getParcelableExtra(EXTRA_LOGIN_PARAMS)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val secondary = loginParams(intent) ?: return run { NewIntentListeners.dispatch(this, intent) }
        // Past its start, this screen registers result launchers through ActivityResultCallerCompat.
        params = secondary
        LoginHandlersFactory.getAuthHandler(this, ActivityResultCallerCompat(this), secondary.platformType)?.authorize(secondary)
            ?: onResult(Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage("Login handler not found")))
    }

    override fun onResult(result: Result<AuthToken>) {
        if (finished) return
        finished = true
        ActivityCompat(this).finish(LoginWebAuthActivity.toActivityResult(result))
    }

    companion object {
        private const val EXTRA_LOGIN_PARAMS = "EXTRA_LOGIN_PARAMS_KEY"

        fun createIntent(context: Context, params: LoginParams): Intent =
            Intent(context, LoginProxyActivity::class.java).putExtra(EXTRA_LOGIN_PARAMS, params)
    }
}
