/*
 * Stand-in for DataDome's OkHttp interceptor (co.datadome.sdk). Requests pass through with the
 * DataDome cookie; a "datadome" cookie the server sets is kept. A reply that DataDome blocked
 * (403 with an X-DD-B header) would need a captcha, which this stand-in cannot show: it tells the
 * listener the captcha was cancelled and hands the reply on.
 */
package co.datadome.sdk

import android.app.Application
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response

class DataDomeInterceptor(private val application: Application, private val builder: DataDomeSDK.Builder) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val cookie = builder.cookieWithAttributes.substringBefore(';')
        val response = chain.proceed(
            if (cookie.isEmpty()) request
            else request.newBuilder().header("Cookie", listOfNotNull(request.header("Cookie"), cookie).joinToString("; ")).build()
        )
        response.headers("Set-Cookie").lastOrNull { it.startsWith("$COOKIE_NAME=") }?.let { builder.cookieWithAttributes = it }
        if (response.code == 403 && response.header("X-DD-B") != null) builder.listener?.onCaptchaCancelled()
        return response
    }

    /** A cookie jar that keeps DataDome's cookie here and hands the others to [cookieJar]. */
    fun getDataDomeCookieJar(cookieJar: CookieJar): CookieJar = object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            cookies.lastOrNull { it.name == COOKIE_NAME }?.let { builder.cookieWithAttributes = it.toString() }
            cookieJar.saveFromResponse(url, cookies.filter { it.name != COOKIE_NAME })
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> = cookieJar.loadForRequest(url) +
            listOfNotNull(Cookie.parse(url, builder.cookieWithAttributes))
    }

    private companion object {
        const val COOKIE_NAME = "datadome"
    }
}
