/*
 * Logs OkHttp traffic at body level through the SDK logger, but only when debug mode is on and the
 * request URL contains none of the filter strings.
 */
package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.log.Logger
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

class LoggingInterceptor(private val filterLoggingApis: Set<String>) : Interceptor {

    private val interceptor: HttpLoggingInterceptor by lazy {
        HttpLoggingInterceptor { message ->
            Logger.d("OkHttp:$message", false)
        }.setLevel(HttpLoggingInterceptor.Level.BODY)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // if debug disabled, do not print logs
        if (!MSDK.configs.enableDebug) {
            return chain.proceed(request)
        }
        // if filterApis is null or empty, printer logs
        if (filterLoggingApis.isNullOrEmpty()) {
            return interceptor.intercept(chain)
        } else {
            // if api list pattern matched, ignore printer
            filterLoggingApis.forEach { api ->
                if (request.url.toString().contains(api)) {
                    return chain.proceed(request)
                }
            }
            return interceptor.intercept(chain)
        }
    }
}
