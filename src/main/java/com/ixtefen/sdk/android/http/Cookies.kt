/*
 * Cookies the SDK sends with its requests: every registered storage adds the cookies it holds
 * for the request's URL to the Cookie header.
 */
package com.ixtefen.sdk.android.http

import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response

interface CookieStorage {
    fun getCookies(url: HttpUrl): List<Cookie>
}

class CookiesInterceptor(private val storages: List<CookieStorage>) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val cookies = storages.toList().flatMap { it.getCookies(request.url) }
        if (cookies.isEmpty()) return chain.proceed(request)
        val header = (listOfNotNull(request.header("Cookie")) + cookies.map { "${it.name}=${it.value}" }).joinToString("; ")
        return chain.proceed(request.newBuilder().header("Cookie", header).build())
    }
}
