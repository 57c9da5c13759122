/*
 * A login platform's parts, found through PlatformComponentManager (META-INF/services). Each builder
 * answers null for a platform type the component does not build that part for.
 */
package com.ixtefen.sdk.android.login

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.handler.LoginHandlersFactory
import com.ixtefen.sdk.android.login.handler.LoginTokenOwner
import com.ixtefen.sdk.android.login.handler.LoginTokenRefresher
import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler
import com.ixtefen.sdk.android.login.handler.SecondaryLoginAuthHandler

abstract class LoginComponent {
    abstract fun getSupportPlatformTypes(): IntArray

    open fun buildUnAuthHandler(platformType: Int, activity: Activity): LoginUnAuthHandler? = null

    open fun buildTokenOwner(platformType: Int, activity: Activity): LoginTokenOwner? = null

    open fun buildTokenRefresher(platformType: Int, activity: Activity): LoginTokenRefresher? = null

    abstract fun buildAuthHandler(platformType: Int, activity: Activity, activityResultCaller: ActivityResultCaller): LoginAuthHandler?

    open fun buildSecondaryLoginAuthHandler(
        platformType: Int,
        activity: Activity,
        activityResultCaller: ActivityResultCaller,
    ): SecondaryLoginAuthHandler? = null
}

/** Signs out of every platform that has an un-auth handler; true when all of them succeed. */
internal class ThirdPartyUnAuthManager(private val activity: Activity) {
    suspend fun unAuthorize(): Boolean {
        var all = true
        for (handler in LoginHandlersFactory.getUnAuthHandlers(activity)) {
            all = runCatching { handler.unAuthorize() }.getOrDefault(false) && all
        }
        return all
    }
}
