/*
 * The SDK's entry point: the application it runs in (set by MSDKInitializer at start-up), its
 * version, the configuration the game sets, the device id and installed-app checks.
 */
package com.ixtefen.sdk.android

import android.app.Application
import com.ixtefen.msdk.BuildConfig
import com.ixtefen.sdk.android.app.AppManager
import com.ixtefen.sdk.android.deviceId.DeviceIdManager

object MSDK {
    enum class Environment { PRODUCTION, TEST }

    @JvmStatic
    lateinit var application: Application
        internal set

    @JvmStatic
    val versionName: String = BuildConfig.SDK_VERSION_NAME

    @JvmStatic
    @Volatile
    var configs: MSDKConfigs = MSDKConfigs.Builder().build()
        private set

    @JvmStatic
    fun setConfigs(configs: MSDKConfigs) {
        this.configs = configs
    }

    /** The device id as a number (the id's hash when it is not numeric). */
    @JvmStatic
    fun getDeviceID(): Long = DeviceIdManager.getDeviceId().let { it.toLongOrNull() ?: it.hashCode().toLong() }

    @JvmStatic
    fun isPlatformAppInstalled(platformType: Int): Boolean = AppManager.isInstalled(platformType)
}
