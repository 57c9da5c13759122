/*
 * Guest login (platform 4): the device's guest account is registered once with a password made on the
 * device (both kept in the SDK's storage), and each login grants it a token.
 */
package com.ixtefen.sdk.android.login.guest

import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.getStorageName
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.login.LoginComponent
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.guest.api.GuestApi
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.handler.ProxySecondaryLoginAuthHandler
import com.ixtefen.sdk.android.login.handler.SecondaryLoginAuthHandler
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.toAuthToken
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Serves platform 4 only. It builds no un-auth handler, refresher or token owner, so no platform
 * logout runs for guests.
 */
class GuestLoginComponent : LoginComponent() {
    override fun getSupportPlatformTypes() = intArrayOf(4)

    override fun buildAuthHandler(platformType: Int, activity: Activity, activityResultCaller: ActivityResultCaller): LoginAuthHandler =
        GuestAuthHandler(activity)

    override fun buildSecondaryLoginAuthHandler(platformType: Int, activity: Activity, activityResultCaller: ActivityResultCaller): SecondaryLoginAuthHandler =
        ProxySecondaryLoginAuthHandler(activity, platformType)
}

internal class GuestAuthHandler(private val activity: Activity) : LoginAuthHandler(activity) {
    /**
     * The getter opens the "guest" preferences on every access, and nothing is cached.
     */
    private val preferences
        get() = MSDK.application.getSharedPreferences(MSDK.getStorageName("guest"), Context.MODE_PRIVATE)

    override fun authorize(loginParams: LoginParams) {
        // Main.immediate starts the work without a dispatch when already on the main thread. Being
        // in the activity's lifecycleScope, the work and its callback are dropped if that scope is
        // cancelled.
        activity.lifecycleScope.launch(Dispatchers.Main.immediate) {
            // The password is made and stored before registration, so a retry after a failed
            // registration reuses the same password.
            val password = preferences.getString(KEY_PASSWORD, null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_PASSWORD, it).apply() }
            // The uid is stored only after a successful registration. A failed registration is
            // sent to callback and ends the login, and the trailing Unit lets the return compile
            // when callback is null.
            val uid = preferences.getString(KEY_UID, null) ?: when (val registered = GuestApi.registerGuest(password)) {
                is Result.Success -> registered.data.uid.also { preferences.edit().putString(KEY_UID, it).apply() }
                is Result.Failure -> return@launch callback?.onResult(registered) ?: Unit
            }
            // Each login grants a fresh token for the stored uid and password. The reply is
            // converted with platform 4 and LOGIN_FAILED as the fallback error.
            when (val granted = GuestApi.grantGuestToken(uid, password)) {
                is Result.Success -> callback?.onResult(granted.data.toAuthToken(4, LoginError.LOGIN_FAILED))
                is Result.Failure -> callback?.onResult(granted)
            }
        }
    }

    private companion object {
        const val KEY_UID = "uid"
        const val KEY_PASSWORD = "password"
    }
}
