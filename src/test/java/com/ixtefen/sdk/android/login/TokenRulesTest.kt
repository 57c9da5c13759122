/*
 * Tests the default and Facebook token refreshers against the account server, and the Facebook
 * event logger. It also checks the rules for token expiry, server error reasons, web auth URLs and
 * redirect parsing. LoginHost.start runs in a property initializer, so JUnit's new instance per
 * test starts the server and SDK afresh for each test. await turns callback-style APIs into
 * results by running the main looper until the callback has fired.
 */
package com.ixtefen.sdk.android.login

import com.facebook.AccessToken
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.gson.GsonFactory
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.api.TokenErrorReason
import com.ixtefen.sdk.android.login.facebook.FacebookLogger
import com.ixtefen.sdk.android.login.facebook.FacebookTokenRefresher
import com.ixtefen.sdk.android.login.handler.DefaultLoginTokenRefresher
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.AuthTokenResponse
import com.ixtefen.sdk.android.login.model.LoginBindParams
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginSession
import com.ixtefen.sdk.android.login.model.toAuthToken
import com.ixtefen.sdk.android.login.web.LoginWebRedirectUriParser
import com.ixtefen.sdk.android.login.web.model.WebAuthConfig
import com.ixtefen.sdk.android.model.CommonError
import com.facebook.appevents.AppEventsLogger
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 5 (token refresh) and job 8 (Facebook analytics), then the token, error-mapping and redirect rules. */
@RunWith(RobolectricTestRunner::class)
class TokenRulesTest {
    private val game = LoginHost.start()
    /**
     * Seconds, the unit AuthToken's expiry times are compared in.
     */
    private val now = System.currentTimeMillis() / 1000

    /**
     * By default both expiries are a minute ahead, so the token is valid and its refresh token
     * unexpired.
     */
    private fun token(access: String = "a", expiry: Long = now + 60, refreshExpiry: Long = now + 60) =
        AuthToken(access, "r", "1", 4, 4, expiry, refreshExpiry)

    private fun <T> await(start: (Callback<T>) -> Unit): Result<T> {
        var result: Result<T>? = null
        // The callback may fire during the call or later on the looper; either way, waitFor
        // returns once it has.
        start { result = it }
        LoginHost.waitFor { result != null }
        return result!!
    }

    @Test
    fun refresherSwapsRefreshTokenAndRefusesExpiredOne() {
        // a token the server granted, refreshed: a new access token for the same account
        val granted = runBlockingGuest()
        val refresher = DefaultLoginTokenRefresher(game.lifecycleScope)
        val refreshed = await<AuthToken> { refresher.refreshToken(LoginSession(granted), LoginParams(4), it) }.unwrap()!!
        assertEquals(granted.openId, refreshed.openId)
        assertTrue(refreshed.isValid() && refreshed.lastInspectTimeInSeconds >= now)
        // the used refresh token is spent (the server's invalid grant); an expired one is refused without asking the server
        val again = await<AuthToken> { refresher.refreshToken(LoginSession(granted), LoginParams(4), it) }
        assertEquals(LoginError.ACCESS_TOKEN_INVALID_GRANT, again.getErrorInfo())
        val expired = await<AuthToken> { refresher.refreshToken(LoginSession(token(refreshExpiry = now - 1)), LoginParams(4), it) }
        assertEquals(LoginError.REFRESH_TOKEN_FAILED, expired.getErrorInfo())
    }

    private fun runBlockingGuest(): AuthToken {
        val manager = AccountManager(game)
        var done = false
        // Done on any status after OPENING, success or failure.
        manager.login(4) { status, _ -> done = status != com.ixtefen.sdk.android.login.model.LoginSessionStatus.OPENING }
        // Builds the proxy screen the game started for this login.
        LoginHost.launched(game, com.ixtefen.sdk.android.login.ui.LoginProxyActivity::class.java)
        LoginHost.waitFor { done }
        // The token the guest login saved, which the refresher test then refreshes.
        return AccountManagerInternal.getLastLoginToken()!!
    }

    @Test
    fun facebookRefresherExchangesTokenAndClearsInvalidGrant() {
        val refresher = FacebookTokenRefresher(game.lifecycleScope)
        // A current Facebook token expiring a minute from now, in milliseconds.
        AccessToken.setCurrentAccessToken(AccessToken("fb-user-token", "fb-1", System.currentTimeMillis() + 60_000))
        // With no session, the refresher exchanges the current Facebook token; the result is a
        // platform 3 token.
        val exchanged = await<AuthToken> { refresher.refreshToken(LoginSession(null), LoginParams(3), it) }.unwrap()!!
        assertEquals(3, exchanged.loginPlatform)
        // A successful exchange keeps the Facebook token.
        assertNotNull(AccessToken.getCurrentAccessToken())
        // the server refuses an empty Facebook token as an invalid grant: the Facebook token is dropped
        AccessToken.setCurrentAccessToken(AccessToken("", "fb-1", System.currentTimeMillis() + 60_000))
        val refused = await<AuthToken> { refresher.refreshToken(LoginSession(null), LoginParams(3), it) }
        assertEquals(LoginError.ACCESS_TOKEN_INVALID_GRANT, refused.getErrorInfo())
        assertNull(AccessToken.getCurrentAccessToken())
        // an expired Facebook token cannot be refreshed here
        AccessToken.setCurrentAccessToken(AccessToken("old", "fb-1", 0))
        assertEquals(LoginError.REFRESH_TOKEN_FAILED, await<AuthToken> { refresher.refreshToken(LoginSession(null), LoginParams(3), it) }.getErrorInfo())
        // An expired Facebook token is cleared as well as refused.
        assertNull(AccessToken.getCurrentAccessToken())
    }

    @Test
    fun facebookLoggerHandsEventsToAppEventsLogger() {
        val parameters = Bundle().apply { putString("level", "3") }
        FacebookLogger.logEvent(game, "level_up", 0.0, parameters)
        // AppEventsLogger records each logged event; the last one is the event just sent, with its
        // name and parameter bundle.
        val event = AppEventsLogger.events.last()
        assertEquals("level_up", event.name)
        assertEquals("3", event.parameters!!.getString("level"))
    }

    @Test
    fun tokenValidityFollowsExpiryTimes() {
        assertTrue(token().isValid())
        // An expiry equal to now is already invalid, so validity needs an expiry strictly after
        // now.
        assertFalse(token(expiry = now).isValid())
        assertFalse(token(access = "").isValid())
        assertFalse(token().isRefreshTokenExpired)
        // Likewise, the refresh token counts as expired once now reaches its expiry.
        assertTrue(token(refreshExpiry = now).isRefreshTokenExpired)
        assertTrue(token().resetLastInspectTime().lastInspectTimeInSeconds >= now)
    }

    @Test
    fun serverErrorsMapToLoginErrors() {
        assertEquals(LoginError.ACCESS_TOKEN_INVALID_GRANT, TokenErrorReason.toError("invalid_grant"))
        assertEquals(LoginError.REFRESH_TOKEN_FAILED, TokenErrorReason.toError("refresh_token_expired"))
        assertEquals(LoginError.USER_BANNED, TokenErrorReason.toError("access_denied"))
        // A missing reason is a server error.
        assertEquals(CommonError.SERVER_ERROR, TokenErrorReason.toError(null))
        // the reason comes as a string or inside an object
        val fromObject = GsonFactory.gson.fromJson("""{"error":{"error":"invalid_token"}}""", AuthTokenResponse::class.java)
        // The nested reason invalid_token maps to INVALID_TOKEN, taking priority over the default
        // passed in.
        assertEquals(LoginError.INVALID_TOKEN, fromObject.toAuthToken(4, LoginError.LOGIN_FAILED).getErrorInfo())
        val unknown = GsonFactory.gson.fromJson("""{"error":"teapot"}""", AuthTokenResponse::class.java)
        // An unknown reason falls back to the default error given to toAuthToken.
        assertEquals(LoginError.LOGIN_FAILED, unknown.toAuthToken(4, LoginError.LOGIN_FAILED).getErrorInfo())
        val noToken = GsonFactory.gson.fromJson("""{"open_id":"1"}""", AuthTokenResponse::class.java)
        // A reply with no access token and no error also gets the given default.
        assertEquals(LoginError.ACCESS_TOKEN_EXCHANGE_FAILED, noToken.toAuthToken(4, LoginError.ACCESS_TOKEN_EXCHANGE_FAILED).getErrorInfo())
    }

    @Test
    fun redirectsAreRecognisedAndParsed() {
        // An auth URL ending in "?", the SDK's redirect URL, and platform 1 as an extra parameter.
        val config = WebAuthConfig("http://127.0.0.1/oauth/login?", LoginConstants.REDIRECT_URL, mapOf("platform" to "1"))
        assertTrue(config.isValidRedirectUri(LoginConstants.REDIRECT_URL + "?code=x"))
        // Only the configured redirect URL counts; a code on the auth URL itself does not.
        assertFalse(config.isValidRedirectUri("http://127.0.0.1/oauth/login?code=x"))
        assertTrue(config.buildAuthUrl(LoginParams(1)).contains("create_grant=true"))
        val binding = config.buildAuthUrl(LoginBindParams(1, LoginScenario.GUEST_SWAP))
        // A binding request turns off grant creation and asks for the binding grant with its
        // scenario.
        assertTrue(binding.contains("create_grant=false") && binding.contains("grant=true") && binding.contains("login_scenario=guest_swap"))
        // a later normal login on the same config asks for no binding grant
        assertFalse(config.buildAuthUrl(LoginParams(1)).contains("&grant=true"))
        val parser = LoginWebRedirectUriParser(game.lifecycleScope)
        // A redirect carrying access_denied maps to USER_BANNED, as the server reason does.
        assertEquals(LoginError.USER_BANNED, await<AuthToken> { parser.getToken(LoginConstants.REDIRECT_URL + "?error=access_denied", 1, it) }.getErrorInfo())
        // An empty code is refused as invalid parameters.
        assertEquals(CommonError.INVALID_PARAMETERS, await<AuthToken> { parser.getToken(LoginConstants.REDIRECT_URL + "?code=", 1, it) }.getErrorInfo())
        // a code the server never issued
        assertEquals(LoginError.ACCESS_TOKEN_INVALID_GRANT, await<AuthToken> { parser.getToken(LoginConstants.REDIRECT_URL + "?code=nope", 1, it) }.getErrorInfo())
    }
}
