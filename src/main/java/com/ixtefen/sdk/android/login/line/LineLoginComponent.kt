/* LINE login (platform 6): the LINE app's login (LineAuthHandler), and its logout (LineUnAuthHandler). */
package com.ixtefen.sdk.android.login.line

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.login.LoginComponent
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.handler.ProxySecondaryLoginAuthHandler
import com.ixtefen.sdk.android.login.handler.SecondaryLoginAuthHandler
import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler

/**
 * Serves platform 6 only. No refresher or token owner is built.
 */
class LineLoginComponent : LoginComponent() {
    override fun getSupportPlatformTypes() = intArrayOf(6)

    /**
     * Gets activityResultCaller, so it must be built while launchers can still be registered.
     */
    override fun buildAuthHandler(platformType: Int, activity: Activity, activityResultCaller: ActivityResultCaller): LoginAuthHandler =
        LineAuthHandler(activity, activityResultCaller)

    /**
     * As on the other platforms, the secondary login runs through LoginProxyActivity for this
     * platform.
     */
    override fun buildSecondaryLoginAuthHandler(platformType: Int, activity: Activity, activityResultCaller: ActivityResultCaller): SecondaryLoginAuthHandler =
        ProxySecondaryLoginAuthHandler(activity, platformType)

    /**
     * Each call builds a new LINE un-auth handler.
     */
    override fun buildUnAuthHandler(platformType: Int, activity: Activity): LoginUnAuthHandler = LineUnAuthHandler()
}
