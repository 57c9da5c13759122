/*
 * Points the SDK's API host at a MockWebServer through a system property before each start. The
 * test then checks that the DataDome interceptor joins built clients only after privacy consent.
 * It also checks that a normal reply passes and sets a cookie, and that a blocked reply ends as a
 * user cancel. After each test the property is cleared and the server shut down, so later tests
 * use their usual host.
 */
package com.ixtefen.sdk.android.datadome

import com.ixtefen.sdk.android.MSDKTestStart
import co.datadome.sdk.DataDomeInterceptor
import com.google.gson.JsonObject
import com.ixtefen.sdk.android.http.ApiHostManager
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.datadome.DataDomeApiManager.request
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.privacy.PrivacyPolicyManager
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.http.GET

/** Job 6: bot protection joins requests once privacy is agreed and keeps its cookie; a cancelled captcha fails the request. */
@RunWith(RobolectricTestRunner::class)
class DataDomeTest {
    interface PingApi {
        @GET("ping")
        suspend fun ping(): JsonObject
    }

    private val server = MockWebServer()

    @Before
    fun start() {
        server.start()
        // Set before the SDK start, so the host is already in place when start-up runs.
        System.setProperty(ApiHostManager.SETTING_URL, server.url("/").toString())
        MSDKTestStart.start()
    }

    @After
    fun stop() {
        System.clearProperty(ApiHostManager.SETTING_URL)
        server.shutdown()
    }

    /**
     * Builds a DataDome Retrofit from the OAuth one and looks for the interceptor in its OkHttp
     * client.
     */
    private fun hasDataDome() = (DataDomeApiManager.buildDataDomeRetrofit(RetrofitFactory.getRetrofit(ApiHostType.OAUTH), null)
        .callFactory() as OkHttpClient).interceptors.any { it is DataDomeInterceptor }

    @Test
    fun consentGatesProtectionAndCancelledCaptchaFails() = runBlocking {
        assertFalse(hasDataDome())
        PrivacyPolicyManager.setAgreed(true)
        assertTrue(hasDataDome())

        server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setHeader("Set-Cookie", "datadome=dd1; Path=/")
            .setBody("{\"pong\":1}"))
        val ok = RetrofitFactory.getRetrofit(ApiHostType.OAUTH).request<PingApi, JsonObject> { ping() }
        assertEquals(1, ok.unwrap()!!.get("pong").asInt)

        // DataDome blocks the request; its captcha cannot be passed here and counts as cancelled
        server.enqueue(MockResponse().setResponseCode(403).setHeader("X-DD-B", "1").setBody("{}"))
        val blocked = RetrofitFactory.getRetrofit(ApiHostType.OAUTH).request<PingApi, JsonObject> { ping() }
        assertEquals(CommonError.USER_CANCELLED, blocked.getErrorInfo())
        // the cookie the first reply set goes with the next request, though each request builds its own client
        server.takeRequest()
        assertEquals("datadome=dd1", server.takeRequest().getHeader("Cookie"))
    }
}
