/* Listeners of login sessions and of logout. */
package com.ixtefen.sdk.android.login.listener

import com.ixtefen.sdk.android.login.model.LoginSessionStatus
import com.ixtefen.sdk.android.model.MSDKError

/**
 * As a fun interface, it can be given as a lambda. It is told of each status change, together with
 * an error that may be null.
 */
fun interface OnLoginListener {
    fun onSessionStatusChanged(status: LoginSessionStatus, error: MSDKError?)
}

/**
 * Reports whether the logout succeeded.
 */
fun interface OnLogoutListener {
    fun onLogout(success: Boolean)
}
