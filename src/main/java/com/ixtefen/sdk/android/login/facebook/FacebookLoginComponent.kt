/*
 * Facebook login (platform 3): the Facebook SDK's login, whose access token is exchanged for the SDK's
 * token; its logout, and its token refresher (FacebookTokenRefresher).
 */
package com.ixtefen.sdk.android.login.facebook

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.login.LoginComponent
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.facebook.api.FacebookLoginApi
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.handler.ProxySecondaryLoginAuthHandler
import com.ixtefen.sdk.android.login.handler.SecondaryLoginAuthHandler
import com.ixtefen.sdk.android.login.handler.LoginTokenRefresher
import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler
import com.ixtefen.sdk.android.login.handler.ThirdPartyAuthHandler
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.model.CommonError

/**
 * Serves platform 3 only, and every builder ignores platformType. No token owner is built, so
 * buildTokenOwner keeps its null default.
 */
class FacebookLoginComponent : LoginComponent() {
    override fun getSupportPlatformTypes() = intArrayOf(3)

    /**
     * A new handler is built on each call. Its constructor registers a launcher on
     * activityResultCaller, so it must be built while that caller can still register.
     */
    override fun buildAuthHandler(platformType: Int, activity: Activity, activityResultCaller: ActivityResultCaller): LoginAuthHandler =
        FacebookAuthHandler(activity, activityResultCaller)

    override fun buildSecondaryLoginAuthHandler(platformType: Int, activity: Activity, activityResultCaller: ActivityResultCaller): SecondaryLoginAuthHandler =
        ProxySecondaryLoginAuthHandler(activity, platformType)

    /**
     * Every call returns the same stateless object.
     */
    override fun buildUnAuthHandler(platformType: Int, activity: Activity): LoginUnAuthHandler = FacebookUnAuthHandler

    /**
     * The refresher is tied to the activity's lifecycleScope.
     */
    override fun buildTokenRefresher(platformType: Int, activity: Activity): LoginTokenRefresher = FacebookTokenRefresher(activity.lifecycleScope)
}

internal class FacebookAuthHandler(activity: Activity, activityResultCaller: ActivityResultCaller) : ThirdPartyAuthHandler(activity) {
    override val platformType = 3

    /**
     * Each handler has its own callback manager, and only this handler's launcher feeds it.
     */
    private val callbackManager = CallbackManager.Factory.create()

    // Facebook's login screen answers as an activity result; the callback manager hands it to the callback below
    private val launcher = activityResultCaller.registerForActivityResult(LoginManager.getInstance().createLogInActivityResultContract()) {
        // Passes the activity result to the callback manager, which in turn calls the
        // FacebookCallback registered below.
        callbackManager.onActivityResult(it.requestCode, it.resultCode, it.data)
    }

    init {
        // The callback is registered on the shared LoginManager against this handler's own
        // callback manager, so results reach the handler whose launcher started the login.
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                // Facebook's SDK is given the new token first. Then exchangeToken wraps the token
                // string in StringTokenParams, where an empty string counts as invalid, and trades
                // it for the SDK's token.
                AccessToken.setCurrentAccessToken(result.accessToken)
                exchangeToken(result.accessToken.token)
            }

            override fun onCancel() {
                // A cancel is reported as USER_CANCELLED with no cause. While callback is null,
                // the result is dropped.
                callback?.onResult(Result.Failure(CommonError.USER_CANCELLED.withCauseMessage(null)))
            }

            override fun onError(error: FacebookException) {
                callback?.onResult(Result.Failure(LoginError.LOGIN_FAILED.withCauseMessage(error.message)))
            }
        })
    }

    override fun authorize(loginParams: LoginParams) {
        // Asks only for the public_profile permission, and loginParams is not read here.
        launcher.launch(listOf("public_profile"))
    }

    /**
     * Sends the Facebook token, the grant flag and the scenario's value to the account server.
     */
    override suspend fun requestExchangeToken(
        params: StringTokenParams,
        createGrant: Boolean,
        scenario: LoginScenario,
    ): Result<AuthTokenResponse> = FacebookLoginApi.exchangeFacebookToken(params.token, createGrant, scenario.value)

    override suspend fun clearThirdPartySession() = FacebookUnAuthHandler.unAuthorize()
}

internal object FacebookUnAuthHandler : LoginUnAuthHandler {
    override suspend fun unAuthorize(): Boolean {
        // logOut clears Facebook's current login. The call reports success every time.
        LoginManager.getInstance().logOut()
        return true
    }
}
