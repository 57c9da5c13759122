/*
 * Creates Retrofit instances for an API host type, with Gson conversion and
 * SuppressHttpErrorCallAdapterFactory, and keeps cached ones for reuse. Signed instances add an
 * AuthorizationInterceptor and are cached apart from unsigned ones.
 */
package com.ixtefen.sdk.android.http

import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import com.ixtefen.sdk.android.gson.GsonFactory
import okhttp3.Interceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.ConcurrentHashMap

object RetrofitFactory {
    private val gsonConverterFactory = GsonConverterFactory.create(GsonFactory.gson)
    private val suppressHttpErrorFactory = SuppressHttpErrorCallAdapterFactory()
    private val retrofits = ConcurrentHashMap<String, Retrofit>()
    private val signatureRetrofits = ConcurrentHashMap<String, Retrofit>()

    /**
     * Each call builds a new instance; use getRetrofit to reuse one.
     */
    @JacocoExcludeGenerated
    fun createRetrofit(type: ApiHostType, vararg interceptors: Interceptor): Retrofit {
        return Retrofit.Builder()
            .baseUrl(ApiHostManager.getHost(type).baseUrl())
            .client(
                HttpClientManager.buildClient(
                    interceptors = *interceptors
                )
            )
            .addConverterFactory(gsonConverterFactory)
            .addCallAdapterFactory(suppressHttpErrorFactory)
            .build()
    }

    @JacocoExcludeGenerated
    fun createSignatureRetrofit(type: ApiHostType, signatureProvider: SignatureProvider): Retrofit {
        return createRetrofit(
            type,
            AuthorizationInterceptor(signatureProvider)
        )
    }

    /**
     * Cached by base URL rather than by type, so types that share a base URL share one instance.
     * Under a race getOrPut on a concurrent map may build twice, but it always returns the stored
     * instance.
     */
    fun getRetrofit(type: ApiHostType): Retrofit {
        return retrofits.getOrPut(ApiHostManager.getHost(type).baseUrl()) { createRetrofit(type) }
    }

    fun getSignatureRetrofit(type: ApiHostType): Retrofit {
        return signatureRetrofits.getOrPut(ApiHostManager.getHost(type).baseUrl()) {
            createSignatureRetrofit(
                type,
                FormUrlEncodedSignatureProvider()
            )
        }
    }
}
