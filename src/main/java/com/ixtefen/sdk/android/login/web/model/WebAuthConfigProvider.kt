package com.ixtefen.sdk.android.login.web.model

import com.ixtefen.sdk.android.login.model.LoginParams

/** Gives the web sign-in page and redirect of a login. */
interface WebAuthConfigProvider {
    fun createWebAuthConfig(loginParams: LoginParams): WebAuthConfig
}
