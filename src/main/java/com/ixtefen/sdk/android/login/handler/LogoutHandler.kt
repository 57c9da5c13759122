/*
 * Logs the user out. A server logout request decides the outcome; on success, or when server
 * errors are ignored, the local session, bind sessions and third-party logins are cleared before
 * the OnLogoutListener is told the result. The listener is kept only until the result is delivered
 * or the activity is destroyed, whichever comes first.
 */
package com.ixtefen.sdk.android.login.handler

import android.app.Activity

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.bind.AccountBinder
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.coroutineScope
import com.ixtefen.sdk.android.exts.whenDestroy
import com.ixtefen.sdk.android.lifecycle.ActivityLifecycleCompat
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.AccountManagerInternal
import com.ixtefen.sdk.android.login.ThirdPartyUnAuthManager
import com.ixtefen.sdk.android.login.api.LoginApi
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.listener.OnLogoutListener
import com.ixtefen.sdk.android.login.model.AuthToken

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class LogoutHandler(
    private val activity: Activity,
    private val accountBinder: AccountBinder
) : CoroutineScope by activity.coroutineScope {

    private var listenerRef: OnLogoutListener? = null

    private var activityMonitor: ActivityLifecycleCompat.ActivityLifecycleRegister? = null

    private suspend fun requestServerLogout(): Result<String> {
        // Prefers the active session's token and falls back to the last login token. It fails with
        // INVALID_TOKEN, without any network call, if neither is valid or the access token is
        // empty.
        val token = (AccountManagerInternal.getActiveSession()?.token
            ?: AccountManagerInternal.getLastLoginToken())?.takeIf(AuthToken::isValid)
            ?: return Result.Failure(LoginError.INVALID_TOKEN)

        val accessToken =
            token.accessToken.takeIf(String::isNotEmpty) ?: return Result.Failure(LoginError.INVALID_TOKEN)

        return withContext(MSDKDispatchers.IO) {
            LoginApi.logout(accessToken, token.refreshToken.orEmpty()).also {
                Logger.i("logging out with server: $it")
            }
        }
    }

    /**
     * The logout runs in GlobalScope, so it is not cancelled with the activity; on destroy only
     * the listener is dropped, and local state is still cleared.
     */
    fun logout(listenerRef: OnLogoutListener?, ignoreServerError: Boolean) {
        this.listenerRef = listenerRef
        activityMonitor = activity.whenDestroy { destroyed ->
            val tag = (destroyed::class.simpleName ?: "") + ":" + destroyed.hashCode()
            Logger.i("$tag is destroying, clearing logout listener")
            this.listenerRef = null
        }
        GlobalScope.launch(Dispatchers.Main) {
            // If the request throws, the outcome falls back to ignoreServerError; e.g. a network
            // exception with ignoreServerError true still logs out locally.
            runCatching {
                val requestResult = requestServerLogout()
                (ignoreServerError || requestResult is Result.Success)
            }.onFailure { throwable ->
                Logger.e(throwable)
                notifyListener(ignoreServerError)
            }.onSuccess { result ->
                Logger.i("Handling logout result: $result, if listener exists: ${this@LogoutHandler.listenerRef != null}")
                notifyListener(result)
            }
        }
    }

    /**
     * Local session state is cleared before the listener is called, and a failed logout leaves the
     * session intact.
     */
    private fun notifyListener(loggedOut: Boolean) {
        if (loggedOut) {
            logoutLocally()
        }
        listenerRef?.onLogout(loggedOut)
        listenerRef = null
        activityMonitor?.unregister()
        activityMonitor = null
    }

    private fun clearLocalLoginSession() {
        logoutThirdPartyPlatforms()
        AccountManagerInternal.clearLoginSession()
        accountBinder.clearGuestBindSession()
        accountBinder.clearPlatformBindSession()
    }

    fun logoutLocally() {
        clearLocalLoginSession()
        AccountManagerInternal.notifyLogoutSuccess()
    }

    fun logoutThirdPartyPlatforms() {
        // Launched without waiting, so third-party unauthorization may still be running when the
        // listener is notified.
        GlobalScope.launch(Dispatchers.Main.immediate) {
            val result = ThirdPartyUnAuthManager(activity).unAuthorize()
            Logger.i("logging out third-party platforms, result: $result")
        }
    }

}
