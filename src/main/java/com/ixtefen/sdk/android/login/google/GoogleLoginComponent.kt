/* Google login (platform 8): the account server's sign-in page for Google in a Custom Tab (GoogleWebAuthHandler). */
package com.ixtefen.sdk.android.login.google

import android.app.Activity
import androidx.activity.result.ActivityResultCaller
import com.ixtefen.sdk.android.login.LoginComponent
import com.ixtefen.sdk.android.login.handler.LoginAuthHandler
import com.ixtefen.sdk.android.login.handler.ProxySecondaryLoginAuthHandler
import com.ixtefen.sdk.android.login.handler.SecondaryLoginAuthHandler
import com.ixtefen.sdk.android.login.handler.LoginUnAuthHandler

/**
 * Serves platform 8 only. No refresher or token owner is built, so those builders return their
 * null defaults.
 */
class GoogleLoginComponent : LoginComponent() {
    override fun getSupportPlatformTypes() = intArrayOf(8)

    /**
     * Signing in goes through the account server's web page, so activityResultCaller is not used.
     */
    override fun buildAuthHandler(platformType: Int, activity: Activity, activityResultCaller: ActivityResultCaller): LoginAuthHandler =
        GoogleWebAuthHandler(activity)

    override fun buildSecondaryLoginAuthHandler(platformType: Int, activity: Activity, activityResultCaller: ActivityResultCaller): SecondaryLoginAuthHandler =
        ProxySecondaryLoginAuthHandler(activity, platformType)

    /**
     * Each call builds a new GoogleWebAuthHandler to sign out, separate from the instance that
     * signed in.
     */
    override fun buildUnAuthHandler(platformType: Int, activity: Activity): LoginUnAuthHandler = GoogleWebAuthHandler(activity)
}
