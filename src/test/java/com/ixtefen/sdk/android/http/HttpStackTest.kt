/*
 * Exercises the SDK's HTTP stack against a local MockWebServer, whose base URL goes into the
 * system property that ApiHostManager reads for its hosts. Set-up starts the server, sets that
 * property, starts the SDK and sets the app key that signs requests. Tear-down clears both host
 * properties, since system properties outlive a test. Each test queues a reply and sends one
 * request through a Retrofit service, a client from HttpClientManager or a WebView extension, then
 * checks the reply and the request the server recorded.
 */
package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.MSDKTestStart
import android.webkit.WebView
import com.google.gson.JsonObject
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.MSDKConfigs
import com.ixtefen.sdk.android.exts.loadUrlWithAutoSwitch
import com.ixtefen.sdk.android.model.CommonError
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Job 3: the SDK's HTTP stack against a local server named by the msdk.api.url setting. */
@RunWith(RobolectricTestRunner::class)
class HttpStackTest {
    /**
     * The fields are declared b before a, and the signature test sends b=2 then a=1, so a match on
     * the sorted string "a=1&b=2" shows the signer orders parameters by name.
     */
    interface EchoApi {
        @FormUrlEncoded
        @POST("echo")
        fun echo(@Field("b") b: String, @Field("a") a: String): Call<JsonObject>
    }

    /**
     * JUnit makes a new instance for each test, so each test gets its own server, port and reply
     * queue.
     */
    private val server = MockWebServer()

    @Before
    fun start() {
        server.start()
        // server.url("/") ends in a slash, as a Retrofit base URL must.
        System.setProperty(ApiHostManager.SETTING_URL, server.url("/").toString())
        MSDKTestStart.start()
        MSDK.setConfigs(MSDKConfigs.Builder().setAppKey("secret").build())
    }

    @After
    fun stop() {
        System.clearProperty(ApiHostManager.SETTING_URL)
        System.clearProperty(ApiHostManager.SETTING_BACKUP_HOST)
        server.shutdown()
    }

    @Test
    fun signedRequestWithUserAgentAndJsonErrorBody() {
        // The OAUTH host is the property's URL, unchanged.
        assertEquals(server.url("/").toString(), ApiHostManager.getHost(ApiHostType.OAUTH).baseUrl())
        server.enqueue(MockResponse().setResponseCode(400).setHeader("Content-Type", "application/json").setBody("{\"error\":\"bad\"}"))
        val response = RetrofitFactory.getSignatureRetrofit(ApiHostType.COMMON).create(EchoApi::class.java).echo("2", "1").execute()
        // a JSON error body is handed over as the reply's model
        assertTrue(response.isSuccessful)
        // Retrofit counts only codes 200 to 299 as successful, so the 400 reached it as a success,
        // with the parsed error JSON as the body.
        assertEquals("bad", response.body()!!.get("error").asString)

        val request = server.takeRequest()
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("secret".toByteArray(), "HmacSHA256")) }
        // HMAC-SHA256 of the name-sorted form body, keyed with the app key, written as two
        // lower-case hex digits per byte; %02x formats a negative Byte as its unsigned value.
        val expected = mac.doFinal("a=1&b=2".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals("Signature $expected", request.getHeader("Authorization"))
        assertTrue(request.getHeader("User-Agent")!!.startsWith("ExampleSDK/4.0.31("))
    }

    @Test
    fun asyncJsonErrorBodyThatDoesNotFitTheModelIsAFailure() {
        // The array body cannot become a JsonObject, so unlike the object body in the test above,
        // this call ends in onFailure.
        server.enqueue(MockResponse().setResponseCode(400).setHeader("Content-Type", "application/json").setBody("[1]"))
        // The callback runs on another thread; poll waits up to five seconds and returns null on
        // timeout, so the test fails instead of hanging.
        val results = LinkedBlockingQueue<String>()
        RetrofitFactory.getSignatureRetrofit(ApiHostType.COMMON).create(EchoApi::class.java).echo("2", "1").enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) { results.add("response") }
            override fun onFailure(call: Call<JsonObject>, t: Throwable) { results.add("failure") }
        })
        assertEquals("failure", results.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun userAgentIsExtendedNotDoubled() {
        server.enqueue(MockResponse())
        HttpClientManager.buildClient().newCall(Request.Builder().url(server.url("/ua")).header("User-Agent", "base").build()).execute().close()
        val agents = server.takeRequest().headers.values("User-Agent")
        // There is one header: the SDK's agent is appended to the caller's after a space rather
        // than sent as a second header.
        assertEquals(1, agents.size)
        assertTrue(agents[0].startsWith("base ExampleSDK/4.0.31("))
    }

    @Test
    fun unreachableHostIsRetriedOnBackupHost() {
        // 127.0.0.2 refuses the connection; the backup host is where the server listens
        System.setProperty(ApiHostManager.SETTING_URL, "http://127.0.0.2:${server.port}/")
        System.setProperty(ApiHostManager.SETTING_BACKUP_HOST, "127.0.0.1")
        server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody("{\"ok\":true}"))
        val response = RetrofitFactory.getRetrofit(ApiHostType.OAUTH).create(EchoApi::class.java).echo("2", "1").execute()
        assertTrue(response.body()!!.get("ok").asBoolean)
        // The Host header shows the retry kept the port and swapped only the host.
        assertEquals("127.0.0.1:${server.port}", server.takeRequest().getHeader("Host"))
    }

    @Test
    fun webViewLoadsCheckedUrl() = runBlocking {
        val webView = WebView(RuntimeEnvironment.getApplication())
        val url = server.url("/page").toString()
        assertEquals(url, webView.loadUrlWithAutoSwitch(url).unwrap())
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        // a URL that does not parse fails, and is still handed to the web view
        assertEquals(CommonError.INVALID_PARAMETERS, webView.loadUrlWithAutoSwitch("not a url").getErrorInfo())
        assertEquals("not a url", shadowOf(webView).lastLoadedUrl)
    }
}
