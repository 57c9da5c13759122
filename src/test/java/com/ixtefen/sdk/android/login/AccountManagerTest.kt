/*
 * Drives AccountManager through login, restore, logout and account binding against the
 * AccountServer that LoginHost starts in-process. Each login starts LoginProxyActivity from the
 * game activity, and LoginHost builds each started screen, hands results back and plays the
 * browser's part in signing in. Callbacks append (status, error) pairs to statuses, OPENING first
 * and then one final status, so most tests wait for two entries per login. The active session and
 * the server's token lifetime are static, so set-up clears the one and resets the other before
 * each test.
 */
package com.ixtefen.sdk.android.login

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import org.robolectric.Robolectric
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.bind.listener.OnBindPlatformInfoListener
import com.ixtefen.sdk.android.bind.model.BoundedAccount
import com.ixtefen.sdk.android.login.api.LoginApi
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.jsInterface.LoginCoreJsInterface
import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.login.model.LoginToken
import com.ixtefen.sdk.android.login.ui.LoginProxyActivity
import com.ixtefen.sdk.android.login.web.ui.LoginWebAuthActivity
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.privacy.PrivacyPolicyManager
import com.ixtefen.server.AccountServer
import io.sentry.Hint
import io.sentry.Sentry
import io.sentry.SentryEvent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1-4 (and the signed-in account in reported events) through AccountManager, as GarenaAuth and GarenaBind call it, against the account-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountManagerTest {
    private lateinit var game: Activity
    private val statuses = mutableListOf<Pair<LoginSessionStatus, MSDKError?>>()

    @Before
    fun setUp() {
        // The session outlives a test in the same process; clearing it makes each test start
        // signed out.
        AccountManagerInternal.setActiveSession(null)
        // The restore test sets the lifetime to 0; it is reset here so other tests get tokens that
        // stay valid.
        AccountServer.accessTokenLifetime = 3600
        game = LoginHost.start()
    }

    /**
     * In the tests below, platform 4 is the guest login, 1 the web sign-in page, 3 Facebook, 6
     * LINE and 8 Google. The returned proxy screen is the one the game started.
     */
    private fun login(manager: AccountManager, platform: Int): LoginProxyActivity {
        manager.login(platform) { status, error -> statuses += status to error }
        return LoginHost.launched(game, LoginProxyActivity::class.java)
    }

    private fun guestLogin(manager: AccountManager = AccountManager(game)) {
        login(manager, 4)
        LoginHost.waitFor { statuses.size == 2 }
    }

    /** The account sign-in page in the web-view login screen: the user signs in as [account]. */
    private fun webSignIn(proxy: LoginProxyActivity, account: String) {
        // The proxy opens the web login screen, whose WebView has loaded the server's sign-in
        // page.
        val web = LoginHost.launched(proxy, LoginWebAuthActivity::class.java)
        val redirect = LoginHost.signIn(shadowOf(web.webView).lastLoadedUrl, account)
        // shouldOverrideUrlLoading returning true means the web screen handles the redirect itself
        // rather than letting the WebView load it.
        assertTrue(shadowOf(web.webView).webViewClient.shouldOverrideUrlLoading(web.webView, LoginHost.request(redirect)))
        LoginHost.waitFor { web.isFinishing }
        // The web screen was started for a result, so its result is delivered to the proxy that
        // started it.
        LoginHost.returnResult(proxy, web)
    }

    @Test
    fun guestLoginOpensSessionAndSavesToken() {
        guestLogin()
        // A successful login reports exactly two statuses, both without error.
        assertEquals(listOf(LoginSessionStatus.OPENING to null, LoginSessionStatus.TOKEN_AVAILABLE to null), statuses)
        val token = AccountManager.getLastLoginRecord()!!
        assertEquals(4, token.loginPlatform)
        assertTrue(AccountManager.isLoggedIn())
        assertEquals(4, AccountManager.getLoginPlatformType())
        // the server knows the token it granted
        assertEquals(token.openId, runBlocking { LoginApi.inspectToken(token.accessToken) }.unwrap()!!.openId)
    }

    @Test
    fun reportedEventsCarryTheSignedInAccount() {
        PrivacyPolicyManager.setAgreed(true) // Sentry starts (SentryInitializer)
        guestLogin()
        // Sentry's before-send hook, as for every event it reports
        val event = Sentry.getCurrentScopes().options.beforeSend!!.execute(SentryEvent(), Hint())!!
        // A fresh SentryEvent has no breadcrumbs, so these three come from the hook: the account's
        // openID, the platform's name and whether its app is installed.
        assertEquals(
            listOf("openID: ${AccountManager.getLastLoginRecord()!!.openId}", "loginPlatform: GUEST", "loginPlatformAppInstalled: false"),
            event.breadcrumbs!!.take(3).map { it.message })
    }

    @Test
    fun webViewLoginExchangesTheRedirectCode() {
        webSignIn(login(AccountManager(game), 1), "alice")
        LoginHost.waitFor { statuses.size == 2 }
        assertEquals(LoginSessionStatus.TOKEN_AVAILABLE to null, statuses[1])
        assertEquals(1, AccountManager.getLastLoginRecord()!!.loginPlatform)
    }

    @Test
    fun jsLoginFromTheSignInPageWithoutHandlerFails() {
        val proxy = login(AccountManager(game), 1)
        val web = LoginHost.launched(proxy, LoginWebAuthActivity::class.java)
        // the page calls window.msdkAccount.login(1); the web login offers no secondary login
        val bridge = shadowOf(web.webView).getJavascriptInterface("msdkAccount") as LoginCoreJsInterface
        // Called as the page's script would call it.
        bridge.login(1)
        LoginHost.waitFor { web.isFinishing }
        LoginHost.returnResult(proxy, web)
        LoginHost.waitFor { statuses.size == 2 }
        // Asking for another login from the web login screen closes it with UNSUPPORTED_OPERATION.
        assertEquals(LoginSessionStatus.CLOSED_WITH_ERROR to CommonError.UNSUPPORTED_OPERATION, statuses[1])
    }

    @Test
    fun jsLoginFromTheSignInPageReportsThatPlatformsLogin() {
        AccountManager(game).login(1) { status, error -> statuses += status to error }
        // Built by hand rather than through launched, so the test keeps the controller and can
        // pause the proxy, deliver a new intent and resume it.
        val proxy = Robolectric.buildActivity(LoginProxyActivity::class.java, shadowOf(game).nextStartedActivity).setup()
        val web = LoginHost.launched(proxy.get(), LoginWebAuthActivity::class.java)
        // the page calls window.msdkAccount.login(4): its screen closes and the guest login starts instead
        (shadowOf(web.webView).getJavascriptInterface("msdkAccount") as LoginCoreJsInterface).login(4)
        LoginHost.waitFor { web.isFinishing }
        // The first activity the web screen started is the guest login's proxy; its singleTask
        // mode sends it to the proxy already running.
        val guest = shadowOf(web).nextStartedActivity
        shadowOf(web).nextStartedActivityForResult // the guest screen's start, before the web screen's
        // Android: the login screen is singleTask, so the one that lives gets the closed screen's result, then the start
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, game.packageManager.getActivityInfo(guest.component!!, 0).launchMode)
        // Android pauses an activity before delivering onActivityResult or onNewIntent to it, so
        // the proxy is paused first and resumed after both.
        proxy.pause()
        LoginHost.returnResult(proxy.get(), web)
        proxy.newIntent(guest).resume()
        LoginHost.waitFor { statuses.size == 2 }
        assertEquals(LoginSessionStatus.TOKEN_AVAILABLE to null, statuses[1])
        // The session that finished belongs to the guest login the page asked for, not to the web
        // login started first.
        assertEquals(4, AccountManager.getLastLoginRecord()!!.loginPlatform)
    }

    @Test
    fun cancelledSignInsAndMissingBrowserFail() {
        val manager = AccountManager(game)
        // LINE: the LINE app's login screen is left without signing in
        val line = login(manager, 6)
        // The proxy starts the LINE screen for a result; its action identifies the LINE SDK's
        // login.
        val started = shadowOf(line).nextStartedActivityForResult
        assertEquals(com.linecorp.linesdk.auth.LineLoginApi.ACTION_LOGIN, started.intent.action)
        // Canceled with no data, as when the user backs out.
        shadowOf(line).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        // Facebook: its login answers cancel
        login(manager, 3)
        // Google: this device has no browser with Custom Tabs
        login(manager, 8)
        // Three logins, two statuses each.
        LoginHost.waitFor { statuses.size == 6 }
        val errors = statuses.filter { it.first == LoginSessionStatus.CLOSED_WITH_ERROR }.map { it.second!! }
        // The errors come in the order the logins were started.
        assertEquals(listOf(CommonError.USER_CANCELLED, CommonError.USER_CANCELLED, CommonError.UNSUPPORTED_OPERATION), errors)
        assertTrue(errors[2].cause!!.message!!.contains("Custom tabs is not supported."))
        assertFalse(AccountManager.isLoggedIn())
    }

    /** The device's browser, which offers Custom Tabs. */
    private fun installBrowser() {
        // Registers a browser package that can open http links and offers the Custom Tabs service,
        // so a Custom Tabs query finds a provider.
        val pm = shadowOf(game.packageManager)
        val activity = ComponentName("com.android.chrome", "com.android.chrome.Main")
        val service = ComponentName("com.android.chrome", "com.android.chrome.CustomTabsService")
        pm.addActivityIfNotPresent(activity)
        pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
        })
        pm.addServiceIfNotPresent(service)
        pm.addIntentFilterForService(service, IntentFilter("android.support.customtabs.action.CustomTabsService"))
    }

    @Test
    fun googleWebLoginReturnsThroughTheRedirect() {
        installBrowser()
        AccountManager(game).login(8) { status, error -> statuses += status to error }
        val proxy = Robolectric.buildActivity(LoginProxyActivity::class.java, shadowOf(game).nextStartedActivity).setup()
        // With a browser present, the proxy opens the sign-in URL in the browser package
        // registered above.
        val tab = shadowOf(proxy.get()).nextStartedActivity
        assertEquals("com.android.chrome", tab.`package`)
        // the tab covers the game; the user signs in, and the browser follows the redirect into the app
        proxy.pause()
        // The browser follows the sign-in redirect back into the app as a VIEW intent for the
        // redirect URL, which reaches the already running proxy as a new intent.
        proxy.newIntent(LoginHost.viewIntent(LoginHost.signIn(tab.dataString!!, "carol")))
        proxy.resume()
        LoginHost.waitFor { statuses.size == 2 }
        assertEquals(LoginSessionStatus.TOKEN_AVAILABLE to null, statuses[1])
        assertEquals(8, AccountManager.getLastLoginRecord()!!.loginPlatform)
    }

    @Test
    fun googleWebLoginNeedsTheRedirectActivity() {
        installBrowser()
        // With the proxy unregistered, no activity can take the redirect, so the login fails with
        // UNSUPPORTED_OPERATION naming the manifest.
        shadowOf(game.packageManager).removeActivity(ComponentName(game, LoginProxyActivity::class.java))
        login(AccountManager(game), 8)
        LoginHost.waitFor { statuses.size == 2 }
        assertEquals(CommonError.UNSUPPORTED_OPERATION, statuses[1].second)
        assertTrue(statuses[1].second!!.cause!!.message!!.contains("Missing configuration in AndroidManifest"))
    }

    @Test
    fun restoreLoginInspectsAndRefreshesTheLastToken() {
        // A zero lifetime makes the granted access token expire at once, so restoring has to
        // refresh it.
        AccountServer.accessTokenLifetime = 0
        guestLogin()
        val expired = AccountManager.getLastLoginRecord()!!
        AccountServer.accessTokenLifetime = 3600
        // Only the in-memory session is dropped; the last login record stays, and restore starts
        // from it.
        AccountManagerInternal.setActiveSession(null) // the game starts again
        assertFalse(AccountManager.isLoggedIn())
        var restored: Result<String>? = null
        AccountManager(game).restoreLogin { restored = it }
        LoginHost.waitFor { restored != null }
        assertTrue(restored!!.isSuccess)
        val token = AccountManager.getLastLoginRecord()!!
        // Restored by refresh: a new access token for the same openId.
        assertNotEquals(expired.accessToken, token.accessToken)
        assertEquals(expired.openId, token.openId)
        assertTrue(AccountManager.isLoggedIn())
    }

    @Test
    fun logoutRevokesTokenAndClearsSessions() {
        val manager = AccountManager(game)
        guestLogin(manager)
        val token = AccountManager.getLastLoginRecord()!!
        val results = mutableListOf<Boolean>()
        manager.logout { results += it }
        LoginHost.waitFor { results.size == 1 }
        assertEquals(listOf(true), results)
        assertNull(AccountManager.getLastLoginRecord())
        assertFalse(AccountManager.isLoggedIn())
        // The server no longer knows the revoked token.
        assertEquals("invalid_token", runBlocking { LoginApi.inspectToken(token.accessToken) }.unwrap()!!.error)
        // without a session the server cannot log out
        manager.logout { results += it }
        LoginHost.waitFor { results.size == 2 }
        assertEquals(false, results[1])
    }

    @Test
    fun guestBindsAnAccountAndListsIt() {
        val manager = AccountManager(game)
        guestLogin(manager)
        val guest = AccountManager.getLastLoginRecord()!!
        var bindingToken: Result<LoginToken>? = null
        // Binding platform 1 opens a second proxy from the game, where bob signs in on the web
        // page.
        manager.getGuestBindingTokenV2(1) { bindingToken = it }
        webSignIn(LoginHost.launched(game, LoginProxyActivity::class.java), "bob")
        LoginHost.waitFor { bindingToken != null }
        assertEquals(1, bindingToken!!.unwrap()!!.loginPlatform)
        // Getting a binding token leaves the guest's session token in place.
        assertEquals(guest.accessToken, AccountManager.getLastLoginRecord()!!.accessToken)

        statuses.clear()
        // onBindGuestSuccess reopens the session with the new binding; the account keeps the
        // guest's openId but now counts as platform 1.
        manager.onBindGuestSuccess { status, error -> statuses += status to error }
        LoginHost.waitFor { statuses.size == 2 }
        assertEquals(LoginSessionStatus.TOKEN_AVAILABLE to null, statuses[1])
        val bound = AccountManager.getLastLoginRecord()!!
        assertEquals(guest.openId, bound.openId)
        assertEquals(1, AccountManager.getLoginPlatformType())

        var info: Pair<List<BoundedAccount>, List<Int>>? = null
        manager.getPlatformBindingInfo(object : OnBindPlatformInfoListener {
            override fun onSuccess(boundedAccounts: List<BoundedAccount>, availablePlatforms: List<Int>) {
                info = boundedAccounts to availablePlatforms
            }

            override fun onFailure(error: MSDKError) = throw error
        })
        LoginHost.waitFor { info != null }
        assertEquals(listOf(1), info!!.first.map { it.platformType })
        assertEquals("bob", info!!.first[0].uid)
        // Platform 1 is bound, with the web account's uid, and 3, 6 and 8 remain available.
        assertEquals(listOf(3, 6, 8), info!!.second)
    }

    @Test
    fun bindingNeedsPlatformAndBoundLogin() {
        val manager = AccountManager(game)
        var token: Result<LoginToken>? = null
        manager.getPlatformBindingToken(0) { token = it }
        // Read with no wait, so the refusal of platform 0 reaches the callback before
        // getPlatformBindingToken returns.
        assertEquals(CommonError.INVALID_PARAMETERS, token!!.getErrorInfo())
        guestLogin(manager)
        var error: MSDKError? = null
        manager.getPlatformBindingInfo(object : OnBindPlatformInfoListener {
            override fun onSuccess(boundedAccounts: List<BoundedAccount>, availablePlatforms: List<Int>) {}
            override fun onFailure(e: MSDKError) {
                error = e
            }
        })
        // Also read with no wait: a guest session is refused binding info at once with
        // INVALID_LOGIN_STATUS.
        assertEquals(LoginError.INVALID_LOGIN_STATUS, error)
    }
}
