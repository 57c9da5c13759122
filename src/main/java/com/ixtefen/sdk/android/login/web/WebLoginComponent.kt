/*
 * Web-view login (platform 1, the account's own sign-in): the account server's sign-in page in
 * LoginWebAuthActivity, with a close button.
 */
package com.ixtefen.sdk.android.login.web

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.login.LoginComponent
import com.ixtefen.sdk.android.login.LoginConstants
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.web.model.WebAuthConfig
import com.ixtefen.sdk.android.login.web.ui.LoginWebAuthActivity
import com.ixtefen.sdk.android.utils.MetaDataProvider

/**
 * Login component for platform type 1 only; every handler it builds signs in through
 * LoginWebAuthActivity.
 */
class WebLoginComponent : LoginComponent() {
    override fun getSupportPlatformTypes() = intArrayOf(1)

    /**
     * platformType is not read here, and each call builds a new handler bound to the given
     * activity and result caller.
     */
    override fun buildAuthHandler(platformType: Int, activity: Activity, activityResultCaller: ActivityResultCaller): LoginAuthHandler =
        AccountWebAuthHandler(activity, activityResultCaller)
}

internal class AccountWebAuthHandler(activity: Activity, activityResultCaller: ActivityResultCaller) :
    LoginWebAuthHandler(activity, LoginWebAuthActivity::class, activityResultCaller) {

    /**
     * The sign-in page gets two query values: client_id, the app id from the manifest metadata,
     * and platform, the login's platform type as a decimal string (platform type 1 gives "1").
     */
    override fun createWebAuthConfig(loginParams: LoginParams) = WebAuthConfig(
        baseUrl = LoginConstants.WEB_AUTH_URL,
        redirectUri = LoginConstants.REDIRECT_URL,
        params = mapOf("client_id" to MetaDataProvider.getAppId(), "platform" to loginParams.platformType.toString()),
    )

    /**
     * The close button is shown for every platform type this handler serves.
     */
    override fun enableCloseButton(platformType: Int) = true
}
