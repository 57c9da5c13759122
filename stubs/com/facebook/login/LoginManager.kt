/*
 * Stand-in for the Facebook SDK's login (a sign-in service, not rebuilt): there is no Facebook app or
 * server on this machine, so every login answers cancel; logOut clears the current token.
 */
package com.facebook.login

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {
    private val callbacks = HashMap<CallbackManager, FacebookCallback<LoginResult>>()

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        callbacks[callbackManager] = callback
    }

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        val pending = callbacks.values.toList()
        Handler(Looper.getMainLooper()).post { pending.forEach { it.onCancel() } }
    }

    fun logOut() {
        AccessToken.setCurrentAccessToken(null)
    }

    companion object {
        private val shared by lazy { LoginManager() }

        @JvmStatic
        fun getInstance() = shared
    }
}
