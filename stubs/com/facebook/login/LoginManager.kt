/*
 * Stand-in for the Facebook SDK's login (a sign-in service, not rebuilt): there is no Facebook app or
 * server on this machine, so the login screen answers cancel, as an activity result that the caller hands
 * to its CallbackManager; logOut clears the current token.
 */
package com.facebook.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookCallback

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {
    /** The callback is kept by [callbackManager], for the login screen's result. */
    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        (callbackManager as CallbackManagerImpl).callbacks[REQUEST_CODE] = { _, _ ->
            // the login screen here signs no one in: whatever it answers carries no token
            callback.onCancel()
        }
    }

    fun createLogInActivityResultContract() =
        object : ActivityResultContract<Collection<String>, CallbackManager.ActivityResultParameters>() {
            override fun createIntent(context: Context, input: Collection<String>): Intent =
                Intent(ACTION).putStringArrayListExtra("permissions", ArrayList(input))

            override fun parseResult(resultCode: Int, intent: Intent?) =
                CallbackManager.ActivityResultParameters(REQUEST_CODE, resultCode, intent)

            // No Facebook app or login page answers the login screen: its result is a cancel, given at once
            override fun getSynchronousResult(context: Context, input: Collection<String>) =
                SynchronousResult(parseResult(Activity.RESULT_CANCELED, null))
        }

    fun logOut() {
        AccessToken.setCurrentAccessToken(null)
    }

    companion object {
        private const val ACTION = "com.facebook.login.LOGIN"
        private const val REQUEST_CODE = 0xface
        private val shared by lazy { LoginManager() }

        @JvmStatic
        fun getInstance() = shared
    }
}
