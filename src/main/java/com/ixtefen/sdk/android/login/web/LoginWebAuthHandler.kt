/*
 * Opens a web login screen for one platform and hands its outcome to this handler's callback. The
 * result launcher is registered with the given caller when the handler is built, so under AndroidX
 * rules the handler must be created before that caller reaches the started state. authorize packs
 * the login params, a config from createWebAuthConfig and two button flags into an intent for
 * targetActivityClass. When that screen returns, LoginWebAuthActivity.handleActivityResult turns
 * the raw activity result into a login result for the callback; a screen closed for a page's
 * secondary login leaves the result to that login, which comes to the same LoginProxyActivity
 * (singleTask) next, unless it could not start (ProxySecondaryLoginAuthHandler).
 */
package com.ixtefen.sdk.android.login.web

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.handler.ProxySecondaryLoginAuthHandler
import com.ixtefen.sdk.android.login.jsInterface.LoginCoreJsInterface
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.web.model.WebAuthConfigProvider
import com.ixtefen.sdk.android.login.web.ui.LoginWebAuthActivity
import com.ixtefen.sdk.android.model.PlatformType
import kotlin.reflect.KClass

/**
 * Description: MSDK 网页授权工作类
 */
abstract class LoginWebAuthHandler(
    private val activity: Activity,
    private val targetActivityClass: KClass<out Activity>,
    activityResultCaller: ActivityResultCaller
) : LoginAuthHandler(activity), WebAuthConfigProvider {

    /**
     * callback is read only when the result arrives, not at registration, so if it is null by then
     * the result is silently dropped.
     */
    private val webActivityResultLauncher: ActivityResultLauncher<Intent> =
        activityResultCaller.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // A page's secondary login closed the screen: that login's result stands for this one.
            if (result.data?.getBooleanExtra(LoginCoreJsInterface.CLOSE_WEBVIEW_BY_SECONDARY_LOGIN, false) == true) {
                ProxySecondaryLoginAuthHandler.takeResult()?.let { callback?.onResult(it) }
            } else {
                callback?.onResult(LoginWebAuthActivity.handleActivityResult(result))
            }
        }

    override fun authorize(loginParams: LoginParams) {
        val platformType = loginParams.platformType
        Logger.d("Start ${PlatformType.getName(platformType)} login")
        val intent = Intent(activity, targetActivityClass.java).apply {
            putExtra("EXTRA_LOGIN_PARAMS_KEY", loginParams)
            putExtra(
                "EXTRA_AUTH_CONFIG_KEY",
                createWebAuthConfig(loginParams)
            )
            // Both flags default to false; subclasses override them per platform type to show
            // these buttons.
            putExtra("EXTRA_ENABLE_BACK_BUTTON", enableBackButton(platformType))
            putExtra("EXTRA_ENABLE_CLOSE_BUTTON", enableCloseButton(platformType))
        }
        webActivityResultLauncher.launch(intent)
    }

    /**
     * 是否显示back button,默认：false
     */
    protected open fun enableBackButton(platformType: Int): Boolean {
        return false
    }

    /**
     * 是否显示 close button,默认：false
     */
    protected open fun enableCloseButton(platformType: Int): Boolean {
        return false
    }
}
