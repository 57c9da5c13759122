/*
 * The login API of the SDK. login opens a session on a platform through LoginProxyActivity, which runs
 * the platform's auth handler from the LoginComponents; the token it brings back is saved per login
 * scenario (LoginSharedPref) and, for a normal login, becomes the active session. restoreLogin brings
 * the last session back after the account server inspected its token (refreshing it when it is no
 * longer valid); logout and the binding calls go to LogoutHandler and AccountBinder.
 */
package com.ixtefen.sdk.android.login

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.activity.ActivityCompat
import com.ixtefen.sdk.android.bind.AccountBinder
import com.ixtefen.sdk.android.bind.listener.OnBindPlatformInfoListener
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.login.api.LoginApi
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.handler.DefaultLoginTokenRefresher
import com.ixtefen.sdk.android.login.handler.LoginHandlersFactory
import com.ixtefen.sdk.android.login.handler.LogoutHandler
import com.ixtefen.sdk.android.login.listener.OnLoginListener
import com.ixtefen.sdk.android.login.listener.OnLogoutListener
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginBindParams
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.login.model.LoginToken
import com.ixtefen.sdk.android.login.storage.LoginSharedPref
import com.ixtefen.sdk.android.login.ui.LoginProxyActivity
import com.ixtefen.sdk.android.login.web.ui.LoginWebAuthActivity
import com.ixtefen.sdk.android.utils.EventBus
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Bound to one activity: logins start from it, and the coroutines of restore and guest binding run
 * in its lifecycleScope.
 */
class AccountManager(private val activity: Activity) {

    /**
     * The binder is given a route back to this class's login, so a binding flow opens its platform
     * login through the same LoginProxyActivity path and result handling.
     */
    private val accountBinder = AccountBinder(activity.lifecycleScope) { params, listener -> login(params, listener) }

    private val logoutHandler = LogoutHandler(activity, accountBinder)

    /**
     * Wraps the platform in a LoginParams with no other settings.
     */
    fun login(platform: Int, listener: OnLoginListener) = login(LoginParams(platform), listener)

    private fun login(params: LoginParams, listener: OnLoginListener) {
        // OPENING is always sent first, so a failed launch is still reported after it.
        listener.onSessionStatusChanged(LoginSessionStatus.OPENING, null)
        // ActivityResultCallbackRegistry keeps this callback until LoginProxyActivity finishes;
        // LoginWebAuthActivity.handleActivityResult turns that activity result into a Result of
        // AuthToken.
        val started = ActivityCompat.registerForActivityResult(activity, LoginProxyActivity.createIntent(activity, params)) {
            onLoginResult(params, LoginWebAuthActivity.handleActivityResult(it), listener)
        }
        // When startActivity throws ActivityNotFoundException, the returned Failure goes straight
        // to onLoginResult, so the listener gets CLOSED_WITH_ERROR with CANNOT_START_ACTIVITY.
        if (started is Result.Failure) onLoginResult(params, started, listener)
    }

    private fun onLoginResult(params: LoginParams, result: Result<AuthToken>, listener: OnLoginListener) {
        when (result) {
            is Result.Success -> {
                // The token after resetLastInspectTime is the one both saved and made active.
                val token = result.data.resetLastInspectTime()
                // The token is saved in the store built from these params. Only the NORMAL
                // scenario also replaces the active session, so a binding login leaves the current
                // session as it was.
                LoginSharedPref.build(params).saveToken(token)
                if (LoginScenario.from(params) == LoginScenario.NORMAL) {
                    AccountManagerInternal.setActiveSession(LoginSession(token))
                }
                // TOKEN_AVAILABLE is sent for every successful scenario, binding ones included.
                listener.onSessionStatusChanged(LoginSessionStatus.TOKEN_AVAILABLE, null)
            }

            is Result.Failure -> listener.onSessionStatusChanged(LoginSessionStatus.CLOSED_WITH_ERROR, result.error)
        }
    }

    /** Brings the last login back: its token is inspected by the server, and refreshed when it is no longer valid. */
    fun restoreLogin(callback: Callback<String>) {
        // Reads the token saved by LoginSharedPref.build() with no params; with none, the callback
        // gets INVALID_LOGIN_STATUS at once on the calling thread.
        val token = AccountManagerInternal.getLastLoginToken()
            ?: return callback.onResult(Result.Failure(LoginError.INVALID_LOGIN_STATUS))
        // Main.immediate starts at once when already on the main thread, and the callback later
        // runs back on the main dispatcher.
        activity.lifecycleScope.launch(Dispatchers.Main.immediate) {
            // Only the server call moves to IO.
            val inspected = withContext(MSDKDispatchers.IO) { LoginApi.inspectToken(token.accessToken) }
            // The saved token is kept only when the call succeeded, the reply's error is null or
            // empty and the token still passes isValid; an expired token with a clean reply still
            // goes to refresh.
            val restored = if (inspected is Result.Success && inspected.data.error.isNullOrEmpty() && token.isValid()) {
                Result.Success(token.resetLastInspectTime())
            } else {
                // A failed inspect call also leads to a refresh instead of failing outright.
                refresh(this, token)
            }
            when (restored) {
                is Result.Success -> {
                    // The restored token becomes the active session and is saved again as the last
                    // login, so the next restore starts from it.
                    AccountManagerInternal.setActiveSession(LoginSession(restored.data))
                    AccountManagerInternal.saveLastLoginToken(restored.data)
                    // The callback gets the shared Result.SUCCESS, not the token.
                    callback.onResult(Result.SUCCESS)
                }

                is Result.Failure -> callback.onResult(restored)
            }
        }
    }

    /**
     * Turns the callback-style refresher into a suspend call. The platform's refresher from
     * LoginHandlersFactory is used when there is one, else DefaultLoginTokenRefresher in the
     * caller's scope.
     */
    private suspend fun refresh(scope: CoroutineScope, token: AuthToken): Result<AuthToken> =
        suspendCancellableCoroutine { continuation ->
            val refresher = LoginHandlersFactory.getTokenRefresher(activity, token.loginPlatform)
                ?: DefaultLoginTokenRefresher(scope)
            // The continuation must be resumed exactly once; a second resume from the refresher
            // throws.
            refresher.refreshToken(LoginSession(token), LoginParams(token.loginPlatform)) { continuation.resume(it) }
        }

    fun logout(listener: OnLogoutListener?) = logoutHandler.logout(listener, false)

    fun getPlatformBindingToken(platform: Int, callback: Callback<LoginToken>) =
        accountBinder.getBindingToken(LoginBindParams(platform, LoginScenario.APP_PLATFORM_BIND), callback)

    fun getGuestBindingTokenV2(platform: Int, callback: Callback<LoginToken>) =
        accountBinder.getBindingToken(LoginBindParams(platform, LoginScenario.GUEST_SWAP), callback)

    fun getPlatformBindingInfo(listener: OnBindPlatformInfoListener) = accountBinder.getPlatformBindingInfo(listener)

    /** The guest account was bound: its session is swapped for the bound account's. */
    fun onBindGuestSuccess(listener: OnLoginListener) {
        // OPENING comes first, then TOKEN_AVAILABLE or CLOSED_WITH_ERROR according to the binder's
        // swap result.
        listener.onSessionStatusChanged(LoginSessionStatus.OPENING, null)
        activity.lifecycleScope.launch(Dispatchers.Main.immediate) {
            when (val result = accountBinder.onBindGuestSuccess()) {
                is Result.Success -> listener.onSessionStatusChanged(LoginSessionStatus.TOKEN_AVAILABLE, null)
                is Result.Failure -> listener.onSessionStatusChanged(LoginSessionStatus.CLOSED_WITH_ERROR, result.error)
            }
        }
    }

    /**
     * These two end a bind flow by clearing the binder's guest or platform bind session.
     */
    fun onBindGuestFailure() = accountBinder.clearGuestBindSession()

    fun onBindPlatformCompleted() = accountBinder.clearPlatformBindSession()

    companion object {
        // Returns the saved token whether or not it is still valid or active.
        @JvmStatic
        fun getLastLoginRecord(): LoginToken? = AccountManagerInternal.getLastLoginToken()

        // True only while there is an active session whose token passes isValid; an expired token
        // counts as logged out until it is refreshed.
        @JvmStatic
        fun isLoggedIn(): Boolean = getActiveToken() != null

        // 0 when no valid active token exists.
        @JvmStatic
        fun getLoginPlatformType(): Int = getActiveToken()?.loginPlatform ?: 0
    }
}

/**
 * Login state for the whole process: the active session is held only in memory, the last login
 * token in LoginSharedPref. The field is volatile, so a session set on one thread is seen on
 * others.
 */
internal object AccountManagerInternal {
    /** EventBus event sent when the session was logged out. */
    const val EVENT_LOGOUT = 1001

    @Volatile
    private var activeSession: LoginSession? = null

    fun getActiveSession(): LoginSession? = activeSession

    fun setActiveSession(session: LoginSession?) {
        activeSession = session
    }

    fun getLastLoginToken(): AuthToken? = LoginSharedPref.build().token

    fun saveLastLoginToken(token: AuthToken?) = LoginSharedPref.build().saveToken(token)

    /**
     * Drops the in-memory session and saves a null last token, so isLoggedIn turns false at once.
     */
    fun clearLoginSession() {
        activeSession = null
        saveLastLoginToken(null)
    }

    fun notifyLogoutSuccess() = EventBus.sendEvent(EVENT_LOGOUT)

    /**
     * Gives the open id only when the valid active token's login platform is 4; any other
     * platform, or no login, gives null.
     */
    fun getGuestUIDIfLogin(): String? = getActiveToken()?.takeIf { it.loginPlatform == 4 }?.openId
}

/** The active session's token while it is valid. */
fun getActiveToken(): AuthToken? = AccountManagerInternal.getActiveSession()?.token?.takeIf { it.isValid() }

/** The active session's token, refreshed first when it has expired. */
suspend fun obtainActiveToken(): Result<AuthToken> {
    // Unlike getActiveToken, this takes the session's token even when it has expired, so that it
    // can be refreshed; with no session at all the result is INVALID_LOGIN_STATUS.
    val token = AccountManagerInternal.getActiveSession()?.token
        ?: return Result.Failure(LoginError.INVALID_LOGIN_STATUS)
    if (token.isValid()) return Result.Success(token)
    // coroutineScope gives the refresher a child scope of the caller and returns only after the
    // coroutines the refresher launched in it have finished.
    val refreshed = coroutineScope {
        suspendCancellableCoroutine { continuation ->
            DefaultLoginTokenRefresher(this).refreshToken(LoginSession(token), LoginParams(token.loginPlatform)) {
                continuation.resume(it)
            }
        }
    }
    // Only a successful refresh replaces the active session and the saved last token; a failure
    // leaves the expired session in place and is returned as it is.
    if (refreshed is Result.Success) {
        AccountManagerInternal.setActiveSession(LoginSession(refreshed.data))
        AccountManagerInternal.saveLastLoginToken(refreshed.data)
    }
    return refreshed
}
