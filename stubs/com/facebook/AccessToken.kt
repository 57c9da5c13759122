/*
 * Stand-in for the Facebook SDK's core sign-in types (AccessToken, CallbackManager, FacebookCallback and
 * its exceptions): a sign-in service that is not rebuilt. No token exists until one is set; refreshing has
 * no Facebook server to ask and fails.
 */
package com.facebook

import android.content.Intent
import android.os.Handler
import android.os.Looper

class AccessToken(val token: String, val userId: String, private val expiresAtMillis: Long) {
    fun isExpired(): Boolean = System.currentTimeMillis() >= expiresAtMillis

    interface AccessTokenRefreshCallback {
        fun OnTokenRefreshed(accessToken: AccessToken?)
        fun OnTokenRefreshFailed(ex: FacebookException?)
    }

    companion object {
        private var current: AccessToken? = null

        @JvmStatic
        fun getCurrentAccessToken(): AccessToken? = current

        @JvmStatic
        fun setCurrentAccessToken(accessToken: AccessToken?) {
            current = accessToken
        }

        @JvmStatic
        fun refreshCurrentAccessTokenAsync(callback: AccessTokenRefreshCallback?) {
            Handler(Looper.getMainLooper()).post {
                callback?.OnTokenRefreshFailed(FacebookException("No Facebook server to refresh the token"))
            }
        }
    }
}

open class FacebookException(message: String? = null) : RuntimeException(message)

class FacebookOperationCanceledException(message: String? = null) : FacebookException(message)

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}

/** Routes activity results to the callbacks registered for their request codes. */
interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    class ActivityResultParameters(val requestCode: Int, val resultCode: Int, val data: Intent?)

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = CallbackManagerImpl()
    }
}

internal class CallbackManagerImpl : CallbackManager {
    val callbacks = HashMap<Int, (Int, Intent?) -> Unit>()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        callbacks[requestCode]?.invoke(resultCode, data) != null
}
