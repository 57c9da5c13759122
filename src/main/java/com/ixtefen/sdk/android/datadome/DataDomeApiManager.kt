/*
 * Adds DataDome protection to Retrofit clients and runs single requests through them. Loading the
 * object registers a lifecycle hook that restyles the captcha screen. buildDataDomeRetrofit copies
 * a Retrofit with the DataDome interceptor, cookie jar and optional user agent, and request uses
 * that copy on the IO dispatcher, turning a cancelled captcha into a cancelled coroutine.
 */
package com.ixtefen.sdk.android.datadome

import android.app.Activity
import android.app.Application
import android.graphics.Color
import android.os.Bundle
import android.webkit.WebView
import co.datadome.sdk.CaptchaActivity
import co.datadome.sdk.g_2
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.http.UserAgentInterceptor
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.runCatchingError
import java.lang.reflect.Proxy
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import okhttp3.OkHttpClient
import retrofit2.Retrofit

internal object DataDomeApiManager {

    private const val FORCE_USER_AGENT = "BLOCKUA"

    init {
        // All callbacks except onActivityPostCreated go to a no-op proxy.
        MSDK.application.registerActivityLifecycleCallbacks(object :
            Application.ActivityLifecycleCallbacks by (Proxy.newProxyInstance(
                Application.ActivityLifecycleCallbacks::class.java.classLoader,
                arrayOf(Application.ActivityLifecycleCallbacks::class.java),
            ) { _, _, _ -> null } as Application.ActivityLifecycleCallbacks) {
            // Every other callback and this super call do nothing, so only captcha activities are
            // touched, right after their onCreate has built the views.
            override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) {
                super.onActivityPostCreated(activity, savedInstanceState)
                if (activity is CaptchaActivity) {
                    // Render the captcha WebView with a transparent background.
                    activity.findViewById<WebView?>(g_2.a)?.apply {
                        setLayerType(WebView.LAYER_TYPE_SOFTWARE, null)
                        setBackgroundColor(Color.TRANSPARENT)
                        setBackgroundResource(android.R.color.transparent)
                    }
                }
            }
        })
    }

    @JacocoExcludeGenerated
    fun buildDataDomeRetrofit(
        retrofit: Retrofit,
        listener: OnDataDomeListener?,
        forceUserAgent: Boolean = false,
    ): Retrofit {
        // Requires the Retrofit call factory to be an OkHttpClient; any other factory makes this
        // cast throw.
        val baseOkHttp = (retrofit.callFactory() as OkHttpClient)
        // A fresh DataDome per call; without consent this is null, so the base cookie jar stays
        // and no interceptor is added.
        val dataDome = DataDome(listener = listener).interceptor()
        val dataDomeCookieJar = dataDome?.getDataDomeCookieJar(baseOkHttp.cookieJar)
        // When forced, the user agent interceptor is added before the DataDome one, so it runs
        // earlier in the chain.
        val dataDomeInterceptors = (if (forceUserAgent) {
            listOf(UserAgentInterceptor(FORCE_USER_AGENT), dataDome)
        } else {
            listOf(dataDome)
        }).filterNotNull()
        // newBuilder keeps the original client's interceptors and appends these after them.
        return retrofit.newBuilder()
            .client(baseOkHttp.newBuilder()
                .apply { dataDomeCookieJar?.let { cookieJar(it) } }
                .apply { interceptors().addAll(dataDomeInterceptors) }
                .build())
            .build()
    }

    suspend inline fun <reified T : Any, R> Retrofit.request(noinline block: suspend T.() -> R): Result<R> {
        return runCatchingError {
            coroutineScope {
                val job = async(MSDKDispatchers.IO) {
                    buildDataDomeRetrofit(this@request, object : OnDataDomeListener {
                        override fun onCancelled() {
                            // Cancelling the async scope makes job.await() throw with
                            // USER_CANCELLED as the cause, so a dismissed captcha ends the request
                            // as a failure inside runCatchingError.
                            cancel("DataDome captcha cancelled", CommonError.USER_CANCELLED)
                        }
                    }).create(T::class.java).block()
                }
                job.await()
            }
        }
    }
}
