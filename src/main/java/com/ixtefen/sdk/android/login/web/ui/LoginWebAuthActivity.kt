/*
 * The web-view login screen: loads the account server's sign-in page (WebAuthConfig.buildAuthUrl) and
 * catches the navigation to the redirect URI, whose code LoginWebRedirectUriParser exchanges for a token.
 * The page may start a secondary login on another platform through the "msdkAccount" JavaScript bridge.
 * It ends with the token or the error as its result (handleActivityResult reads it back); leaving it
 * with back or close is a cancel.
 */
package com.ixtefen.sdk.android.login.web.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.activity.ActivityCompat
import com.ixtefen.sdk.android.exts.onBackPressed
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.login.handler.LoginHandlersFactory
import com.ixtefen.sdk.android.login.jsInterface.LoginCoreJsInterface
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.web.LoginWebRedirectUriParser
import com.ixtefen.sdk.android.login.web.model.WebAuthConfig
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.webview.InternalWebView
import com.ixtefen.sdk.android.webview.WebViewLoadCallback
import com.ixtefen.sdk.android.webview.WebViewUrlCallback

class LoginWebAuthActivity : ComponentActivity() {
    /**
     * Set only in onCreate after both extras are found; when onCreate returns early it stays
     * unset, and reading it then throws.
     */
    lateinit var webView: InternalWebView
        private set
    /**
     * Lets only the first result end the screen. If the redirect has already produced a token and
     * the user then taps Close, the cancel is dropped.
     */
    private var finished = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both the login params and the page config are required. If either is missing, the screen
        // ends with INVALID_PARAMETERS before any view is built.
        val params = parcelable(EXTRA_LOGIN_PARAMS_KEY, LoginParams::class.java)
        val config = parcelable(EXTRA_AUTH_CONFIG_KEY, WebAuthConfig::class.java)
        if (params == null || config == null) {
            return finishWith(Result.Failure(CommonError.INVALID_PARAMETERS.withCauseMessage("No login params")))
        }
        webView = InternalWebView(this)
        val bar = LinearLayout(this)
        // The Back button steps back through the web view's history and cancels only when there is
        // no earlier page.
        if (intent.getBooleanExtra(EXTRA_ENABLE_BACK_BUTTON, false)) {
            bar.addView(Button(this).apply {
                text = "Back"
                setOnClickListener { if (webView.canGoBack()) webView.goBack() else cancel() }
            })
        }
        if (intent.getBooleanExtra(EXTRA_ENABLE_CLOSE_BUTTON, false)) {
            bar.addView(Button(this).apply {
                text = "Close"
                setOnClickListener { cancel() }
            })
        }
        // The button bar sits on top. The web view has zero height and weight 1, so it fills the
        // rest of the screen.
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(bar)
            addView(webView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        // The system back action cancels at once and does not walk the web history the way the
        // Back button does.
        onBackPressed { cancel() }
        // The page's bridge can start a secondary login through the handlers the factory lists for
        // this screen. Any error the bridge reports ends the screen with that error.
        val jsInterface = LoginCoreJsInterface(
            webView,
            LoginHandlersFactory.getSecondaryLoginAuthHandlers(this, this).toList(),
        ) { finishWith(Result.Failure(it)) }
        webView.addJavascriptInterface(jsInterface, jsInterface.name)
        // The callback is set before loadUrl so that it is already in place for the first page.
        webView.loadCallback = RedirectCatcher(config, params.platformType)
        webView.loadUrl(config.buildAuthUrl(params))
    }

    private inner class RedirectCatcher(private val config: WebAuthConfig, private val platformType: Int) :
        WebViewLoadCallback, WebViewUrlCallback {
        /**
         * Returning false lets the web view load every URL that is not the redirect URI. For the
         * redirect, it returns true so the web view does not load it, and the parser exchanges the
         * code in lifecycleScope and ends the screen with the token or error.
         */
        override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
            if (!config.isValidRedirectUri(url)) return false
            LoginWebRedirectUriParser(lifecycleScope).getToken(url, platformType) { finishWith(it) }
            return true
        }

        /**
         * Page finish, progress and load errors do nothing here. A failed page stays on screen
         * until the user leaves.
         */
        override fun onPageFinished(webView: WebView, url: String) {}

        override fun onProgressChanged(webView: WebView, progress: Int) {}

        override fun onReceiveError(webView: WebView, errorCode: Int, description: String, failingUrl: String) {}
    }

    /**
     * On Android 13 and above the typed getParcelableExtra is used. Older versions fall back to
     * the deprecated untyped call and cast the result to T.
     */
    private fun <T : android.os.Parcelable> parcelable(key: String, type: Class<T>): T? =
        if (BuildEnv.Version.isAndroid13orAbove()) intent.getParcelableExtra(key, type)
        else @Suppress("DEPRECATION") intent.getParcelableExtra<T>(key)

    private fun cancel() = finishWith(Result.Failure(CommonError.USER_CANCELLED))

    private fun finishWith(result: Result<AuthToken>) {
        if (finished) return
        finished = true
        // The result is first turned into the ActivityResult form that handleActivityResult reads
        // back, then handed to ActivityCompat to finish the screen.
        ActivityCompat(this).finish(toActivityResult(result))
    }

    /**
     * The four public keys are the extras a launcher must put on the intent. The token and error
     * keys are private, so only toActivityResult and handleActivityResult use them.
     */
    companion object {
        const val EXTRA_LOGIN_PARAMS_KEY = "EXTRA_LOGIN_PARAMS_KEY"
        const val EXTRA_AUTH_CONFIG_KEY = "EXTRA_AUTH_CONFIG_KEY"
        const val EXTRA_ENABLE_BACK_BUTTON = "EXTRA_ENABLE_BACK_BUTTON"
        const val EXTRA_ENABLE_CLOSE_BUTTON = "EXTRA_ENABLE_CLOSE_BUTTON"
        private const val EXTRA_TOKEN = "EXTRA_TOKEN"
        private const val EXTRA_ERROR = "EXTRA_ERROR"

        /** A login screen's result for [result]: the token on RESULT_OK, else the error. */
        fun toActivityResult(result: Result<AuthToken>): ActivityResult = when (result) {
            is Result.Success -> ActivityResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_TOKEN, result.data))
            is Result.Failure -> ActivityResult(Activity.RESULT_CANCELED, Intent().putExtra(EXTRA_ERROR, result.error))
        }

        /** The login a screen's result holds; a screen left without one was cancelled. */
        fun handleActivityResult(result: ActivityResult): Result<AuthToken> {
            // Data is null when the screen ended without a result intent, for example when the
            // system finished it. Both lookups then yield null, and the result is a cancel.
            val data = result.data
            val token = data?.getSerializableExtra(EXTRA_TOKEN) as? AuthToken
            val error = data?.getSerializableExtra(EXTRA_ERROR) as? MSDKError
            return when {
                // A token counts only with RESULT_OK. An error extra is used whatever the code is,
                // and a failure from toActivityResult always carries RESULT_CANCELED together with
                // its error.
                result.resultCode == Activity.RESULT_OK && token != null -> Result.Success(token)
                error != null -> Result.Failure(error)
                else -> Result.Failure(CommonError.USER_CANCELLED)
            }
        }
    }
}
