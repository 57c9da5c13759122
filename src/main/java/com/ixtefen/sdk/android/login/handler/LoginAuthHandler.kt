/*
 * Base for login auth handlers that get login parameters and the AuthToken callback from the
 * hosting activity when it implements LoginAuthOwner.
 */
package com.ixtefen.sdk.android.login.handler

import android.app.Activity

import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.model.LoginParams

@JacocoExcludeGenerated
abstract class LoginAuthHandler(activity: Activity) : ILoginAuthHandler {

    /**
     * Null unless the activity implements LoginAuthOwner; loginParams and callback are then null
     * too.
     */
    private val owner: LoginAuthOwner? = if(activity is LoginAuthOwner) { activity } else null

    protected val loginParams: LoginParams?
        get() = owner?.getLoginParams()

    val callback: Callback<AuthToken>? = owner

    interface LoginAuthOwner : Callback<AuthToken> {

        fun getLoginParams(): LoginParams?

    }
}
