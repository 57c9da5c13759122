/*
 * Stores one AuthToken per login scenario (the normal login, and each binding scenario) as JSON in the
 * SDK's SharedPreferences. Saving null removes it.
 */
package com.ixtefen.sdk.android.login.storage

import android.content.Context
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.getStorageName
import com.ixtefen.sdk.android.gson.GsonFactory
import com.ixtefen.sdk.android.login.api.LoginScenario
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams

/**
 * The constructor is private, so instances come only from build. Nothing is cached, and each read
 * goes to the preferences.
 */
class LoginSharedPref private constructor(private val scenario: LoginScenario) {
    private val preferences
        get() = MSDK.application.getSharedPreferences(MSDK.getStorageName("login"), Context.MODE_PRIVATE)

    /**
     * One entry per scenario, "token_" followed by the scenario's value.
     */
    private val key get() = "token_" + scenario.value

    val token: AuthToken?
        get() = preferences.getString(key, null)?.let {
            // JSON that fails to parse reads as null and stays stored.
            runCatching { GsonFactory.gson.fromJson(it, AuthToken::class.java) }.getOrNull()
        }

    fun saveToken(token: AuthToken?) {
        preferences.edit().apply {
            // apply() writes to disk in the background, while later reads see the change at once.
            if (token == null) remove(key) else putString(key, GsonFactory.gson.toJson(token))
        }.apply()
    }

    companion object {
        fun build() = LoginSharedPref(LoginScenario.NORMAL)

        fun build(scenario: LoginScenario) = LoginSharedPref(scenario)

        /**
         * The scenario is taken from the params through LoginScenario.from.
         */
        fun build(params: LoginParams) = LoginSharedPref(LoginScenario.from(params))
    }
}
