/*
 * Hosts a full-screen web page inside an activity, launched with a target URL and a
 * WebViewFullscreenParams object that the companion's start method packs into the intent. onCreate
 * validates both values, builds the layout and a horizontal or vertical navigation bar, applies
 * the params to the web view and loads the URL. The web view's load callbacks keep the back and
 * forward buttons' enabled state in step with its history. The activity ends through
 * finishWithResult, which can attach an MSDKError that callers read back with getError. The URL
 * and params are saved across recreation under the same keys the intent uses.
 */
package com.ixtefen.sdk.android.webview.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.R
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.activity.ActivityCompat
import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import com.ixtefen.sdk.android.exts.onBackPressed
import com.ixtefen.sdk.android.exts.startActivitySafely
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.webview.InternalWebView
import com.ixtefen.sdk.android.webview.WebViewLoadCallback
import com.ixtefen.sdk.android.webview.WebViewUrlCallback
import com.ixtefen.sdk.android.webview.WebViewUrlLoader
import com.ixtefen.sdk.android.webview.manager.WebViewFullscreenListener
import com.ixtefen.sdk.android.webview.manager.WebViewLauncher
import com.ixtefen.sdk.android.webview.model.WebViewFullscreenParams
import com.ixtefen.sdk.android.webview.ui.databinding.GarenaSdkActivityWebviewBinding
import com.ixtefen.sdk.android.webview.widget.WebViewHorizontalNavigationBar
import com.ixtefen.sdk.android.webview.widget.WebViewNavigationBar
import com.ixtefen.sdk.android.webview.widget.WebViewVerticalNavigationBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@JacocoExcludeGenerated
open class WebViewActivity : AppCompatActivity(), WebViewLoadCallback, WebViewUrlCallback,
    WebViewLauncher.FullscreenWebViewOwner {

    /**
     * Set only after onCreate validation passes; saved in onSaveInstanceState so a recreated
     * activity reloads the same page.
     */
    private var targetUrl: String? = null
    private lateinit var params: WebViewFullscreenParams
    private lateinit var binding: GarenaSdkActivityWebviewBinding
    /**
     * Receives each navigation-button click before the activity acts on it; stays null unless
     * setListener is called.
     */
    private var listener: WebViewFullscreenListener? = null
    private lateinit var navigationBar: WebViewNavigationBar
    private val urlLoader = WebViewUrlLoader()
    private lateinit var activityCompat: ActivityCompat

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityCompat = ActivityCompat(this)
        // A saved bundle takes priority over the intent, so after recreation the values come from
        // onSaveInstanceState rather than the original launch.
        val targetUrl = if (savedInstanceState != null) {
            savedInstanceState.getString(KEY_TARGET)
        } else {
            intent.getStringExtra(KEY_TARGET)
        }
        val params = if (savedInstanceState != null) {
            // Android 13 and above use the typed getParcelable; older versions read an untyped
            // Parcelable and safe-cast it, giving null for a missing or mismatched value.
            if (BuildEnv.Version.isAndroid13orAbove()) {
                savedInstanceState.getParcelable(KEY_PARAMS, WebViewFullscreenParams::class.java)
            } else {
                savedInstanceState.getParcelable<Parcelable>(KEY_PARAMS) as? WebViewFullscreenParams
            }
        } else {
            if (BuildEnv.Version.isAndroid13orAbove()) {
                intent.getParcelableExtra(KEY_PARAMS, WebViewFullscreenParams::class.java)
            } else {
                intent.getParcelableExtra<Parcelable>(KEY_PARAMS) as? WebViewFullscreenParams
            }
        }
        // The URL is checked first, so when both values are missing only the URL error is
        // reported; either failure finishes with RESULT_CANCELED before any view is built.
        if (targetUrl.isNullOrEmpty()) {
            finishWithResult(RESULT_CANCELED, CommonError.INVALID_PARAMETERS.withCauseMessage("The target URL cannot be null or empty"))
            return
        } else if (params == null) {
            finishWithResult(RESULT_CANCELED, CommonError.INVALID_PARAMETERS.withCauseMessage("The config cannot be null"))
            return
        }
        // Fields are assigned only after validation, so on an early return params stays
        // uninitialized, which is why onSaveInstanceState checks isInitialized.
        this.targetUrl = targetUrl
        this.params = params
        binding = GarenaSdkActivityWebviewBinding.inflate(layoutInflater)
        // The bar is constructed from binding.root before setContentView, and initViews needs it
        // because it wires the bar's buttons.
        navigationBar = if (params.horizontalNavigationBar) {
            WebViewHorizontalNavigationBar(this, binding.root)
        } else {
            WebViewVerticalNavigationBar(this, binding.root)
        }
        setContentView(binding.root)
        initViews(binding)
        val webView = binding.webView
        // Params are applied before the callbacks are attached and before loadUrl, so their
        // settings cover the first load.
        params.applyTo(webView)
        webView.interactionCallback = WebViewInteraction(this)
        webView.loadCallback = this
        webView.loadUrl(targetUrl)
        // System back walks the web history first and closes the activity only when there is
        // nothing to go back to.
        onBackPressed {
            webViewNavBack()
        }
        setupNavigationBar()
        setupSystemBar()
    }

    /**
     * An error is wrapped in a result Intent only when one is given; a plain RESULT_OK, as from
     * the close button, carries no data.
     */
    private fun finishWithResult(resultCode: Int, result: MSDKError? = null) {
        val intent = result?.let {
            Intent().putExtra(KEY_ERROR, it)
        }
        activityCompat.finish(ActivityResult(resultCode, intent))
    }

    private fun initViews(binding: GarenaSdkActivityWebviewBinding) {
        navigationBar.closeButton.setOnClickListener {
            listener?.onCloseButtonClick()
            finishWithResult(RESULT_OK)
        }
        navigationBar.goBackButton.setOnClickListener {
            listener?.onGoBackButtonClick()
            if (binding.webView.canGoBack()) {
                binding.webView.goBack()
            }
        }
        navigationBar.goForwardButton.setOnClickListener {
            listener?.onGoForwardButtonClick()
            if (binding.webView.canGoForward()) {
                binding.webView.goForward()
            }
        }
        navigationBar.refreshButton.setOnClickListener {
            listener?.onRefreshButtonClick()
            binding.webView.reload()
        }
        navigationBar.openInBrowserButton.setOnClickListener {
            listener?.onOpenInBrowserButtonClick()
            // When the web view has no current URL, an empty string is passed on.
            binding.webView.loadUrlByExternalBrowser(binding.webView.url ?: "")
        }
        // Runs before loadUrl, so both history buttons start disabled until a load callback
        // refreshes them.
        refreshNavButtonState()
    }

    private fun refreshNavButtonState() {
        navigationBar.goBackButton.isEnabled = binding.webView.canGoBack()
        navigationBar.goForwardButton.isEnabled = binding.webView.canGoForward()
    }

    private fun setupNavigationBar() {
        val webView = binding.webView
        // Horizontal overlay leaves the web view at full size under the bar; horizontal
        // non-overlay places it above the bar; a vertical bar places the web view to its start
        // side.
        if (params.horizontalNavigationBar) {
            if (params.overlayNavigationBar) {
                // WebView is full screen and overlay by the navigation bar
                val backGroundColor = ContextCompat.getColor(this, R.color.navigation_bar_overlay)
                navigationBar.root.setBackgroundColor(backGroundColor)
            } else {
                // Bind navigation bar to the bottom of WebView
                val layoutParams = webView.layoutParams as? RelativeLayout.LayoutParams
                layoutParams?.addRule(RelativeLayout.ABOVE, R.id.navigation_bar)
                webView.layoutParams = layoutParams

                val backGroundColor = ContextCompat.getColor(this, R.color.navigation_bar_non_overlay)
                navigationBar.root.setBackgroundColor(backGroundColor)
            }
        } else {
            val layoutParams = webView.layoutParams as? RelativeLayout.LayoutParams
            layoutParams?.addRule(RelativeLayout.START_OF, R.id.navigation_bar)
            webView.layoutParams = layoutParams

            val backGroundColor = ContextCompat.getColor(this, R.color.navigation_bar_non_overlay)
            navigationBar.root.setBackgroundColor(backGroundColor)
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Pad the root horizontally by the largest of the three inset kinds
                ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, insets ->
                    val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
                    val navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                    val displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
                    // For each side, the largest of the three inset values is used, e.g. 0, 48 and
                    // 80 give a padding of 80. Top and bottom padding are kept, and the insets are
                    // returned unchanged.
                    val left = maxOf(statusBarInsets.left, navInsets.left, displayCutout.left)
                    val right = maxOf(statusBarInsets.right, navInsets.right, displayCutout.right)
                    view.setPadding(left, view.paddingTop, right, view.paddingBottom)
                    insets
                }
                ViewCompat.requestApplyInsets(binding.root)
            }
        }

        // The open-in-browser button is hidden with GONE, so it takes no space in the bar.
        navigationBar.openInBrowserButton.visibility = if (params.shouldDisplayNavigationIcon) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun setupSystemBar() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // The configured behavior value is applied first; each hide flag then passes its own inset
        // type to controller.hide independently.
        controller.systemBarsBehavior = params.systemBarConfig.behavior.value
        if (params.systemBarConfig.hideStatusBar) {
            controller.hide(WindowInsetsCompat.Type.statusBars())
        }
        if (params.systemBarConfig.hideNavigationBar) {
            controller.hide(WindowInsetsCompat.Type.navigationBars())
        }
    }

    private fun webViewNavBack() {
        val webView = binding.webView
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            finishWithResult(RESULT_OK)
        }
    }

    override fun onPageFinished(webView: WebView, url: String) {
        refreshNavButtonState()
        // Media is paused after every finished page unless autoPlayMedia is set.
        if (params.autoPlayMedia.not()) {
            // Pause any auto-play media
            binding.webView.pauseVideo()
        }
    }

    override fun onProgressChanged(webView: WebView, progress: Int) {
        // Intermediate progress values are ignored; the button state is refreshed only once
        // loading reports 100.
        if (progress == 100) {
            refreshNavButtonState()
        }
    }

    override fun onReceiveError(webView: WebView, errorCode: Int, description: String, failingUrl: String) {
        // Main.immediate runs the refresh inline when already on the main thread and posts it
        // there otherwise, since it touches views.
        lifecycleScope.launch(Dispatchers.Main.immediate) {
            refreshNavButtonState()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        targetUrl?.let { outState.putString(KEY_TARGET, it) }
        if (::params.isInitialized) {
            outState.putParcelable(KEY_PARAMS, params)
        }
    }

    /**
     * Returns binding.webView, so it relies on onCreate having passed validation and inflated the
     * layout.
     */
    override fun getWebview(): InternalWebView {
        return binding.webView
    }

    override fun setListener(listener: WebViewFullscreenListener?) {
        this.listener = listener
    }

    override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
        // URL interception is delegated entirely to this activity's own urlLoader instance.
        return urlLoader.shouldOverrideUrlLoading(webView, url)
    }

    @JacocoExcludeGenerated
    companion object {
        /**
         * The same keys serve both the launch intent extras and the saved-instance bundle.
         */
        private const val KEY_TARGET = "extra_target_key"
        private const val KEY_PARAMS = "extra_params"
        private const val KEY_ERROR = "extra_error"

        fun getError(result: ActivityResult): MSDKError? {
            // When the result has data, the error extra is read from it with the typed call on
            // Android 13 and above; otherwise a safe cast gives null for a missing or mismatched
            // value.
            return result.data?.let {
                if (BuildEnv.Version.isAndroid13orAbove()) {
                    it.getSerializableExtra(KEY_ERROR, MSDKError::class.java)
                } else {
                    it.getSerializableExtra(KEY_ERROR) as? MSDKError
                }
            }
        }

        fun start(
            context: Context,
            targetUrl: String,
            params: WebViewFullscreenParams = WebViewFullscreenParams(),
            resultLauncher: ActivityResultCallback<ActivityResult>? = null
        ): Boolean {
            val intent = obtainIntent(targetUrl, context, params)
            // Without a launcher, or from a non-Activity context, the intent is started directly;
            // otherwise it goes through ActivityCompat, and true is returned only for a
            // Result.Success.
            return if (resultLauncher == null || context !is Activity) {
                context.startActivitySafely(intent)
            } else {
                val result = ActivityCompat.registerForActivityResult(context, intent, resultLauncher)
                (result is Result.Success)
            }
        }

        private fun obtainIntent(targetUrl: String, context: Context, params: WebViewFullscreenParams): Intent {
            val intent = Intent(context, WebViewActivity::class.java).apply {
                putExtra(KEY_TARGET, targetUrl)
                putExtra(KEY_PARAMS, params)
                // A non-Activity context has no task to launch into, so Android requires
                // FLAG_ACTIVITY_NEW_TASK.
                if (context !is Activity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
            return intent
        }
    }
}
