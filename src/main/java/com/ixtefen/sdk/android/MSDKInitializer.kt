/*
 * First step of the SDK's start-up (androidx.startup, from the manifest): keeps the application,
 * and starts the activity lifecycle monitor.
 */
package com.ixtefen.sdk.android

import android.app.Application
import android.content.Context
import androidx.startup.Initializer
import com.ixtefen.sdk.android.lifecycle.ActivityLifecycleMonitor
import com.ixtefen.sdk.android.log.Logger

class MSDKInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        MSDK.application = context.applicationContext as Application
        MSDK.application.registerActivityLifecycleCallbacks(ActivityLifecycleMonitor)
        Logger.i("MSDK ${MSDK.versionName} initialized")
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
