/*
 * Adds a User-Agent to every outgoing OkHttp request by appending the provider's text to any
 * User-Agent header already on the request.
 */
package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.exts.safeHeader
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Create a [UserAgentInterceptor] instance.
 *
 * Example usage:
 *
 * ```
 *  OkHttpClient.Builder().addInterceptor(UserAgentInterceptor("hello"))
 * ```
 *
 * @param userAgentProvider A generator function that returns custom User-Agent string, for example
 * "hello".
 */
class UserAgentInterceptor(
  private val userAgentProvider: () -> String
) : Interceptor {

  /**
   * Create a [UserAgentInterceptor] instance.
   *
   * Example usage:
   *
   * ```
   *  OkHttpClient.Builder().addInterceptor(UserAgentInterceptor("hello"))
   * ```
   *
   * @param userAgent Custom User-Agent string, for example "hello".
   */
  constructor(userAgent: String) : this({ userAgent })

  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    val oldUserAgent = request.header(USER_AGENT_HEADER) ?: ""
    // The provider runs on every request; with no existing header, trim drops the leading space so
    // "hello" alone is sent, while an existing "base" becomes "base hello".
    val newUserAgent = "$oldUserAgent ${userAgentProvider()}".trim()

    return chain.proceed(
      request.newBuilder()
        .safeHeader(USER_AGENT_HEADER, newUserAgent)
        .build()
    )
  }

  companion object {
    private const val USER_AGENT_HEADER = "User-Agent"
  }
}
