/*
 * Wraps the WebView cookie manager so that a failed lookup turns every call into a no-op instead
 * of an exception. The nested observer flushes cookies to storage each time its owner resumes.
 */
package com.ixtefen.sdk.android.utils

import android.webkit.CookieManager
import android.webkit.WebView

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * This object wraps the CookieManager singleton, whose lookup may throw an
 * exception when it is unavailable.
 */
internal object CookieManagerCompat : DefaultLifecycleObserver {
    /**
     * There is no backing field, so every access calls getInstance again, and any exception it
     * throws becomes null.
     */
    private val cookieManager: CookieManager?
        get() = try {
            CookieManager.getInstance()
        } catch (e: Exception) {
            null
        }

    fun isAvailable(): Boolean {
        return cookieManager != null
    }

    fun sync() {
        cookieManager?.flush()
    }

    fun removeAllCookies() {
        // Passing a null callback means the outcome of the removal is not reported.
        cookieManager?.removeAllCookies(
                /* callback = */ null
        )
    }

    fun acceptCookie(accept: Boolean) {
        cookieManager?.setAcceptCookie(accept)
    }

    fun acceptThirdPartyCookies(webView: WebView, accept: Boolean) {
        cookieManager?.setAcceptThirdPartyCookies(webView, accept)
    }

    internal class LifecycleObserver : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            sync()
        }
    }
}
