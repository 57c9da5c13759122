/*
 * The device's ids: a random one made on first use and kept in the SDK's storage, and the legacy
 * one (ANDROID_ID). DeviceFingerprint names the device.
 */
package com.ixtefen.sdk.android.deviceId

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.getStorageName
import kotlin.random.Random

object DeviceIdManager {
    private const val KEY_DEVICE_ID = "device_id"

    @Synchronized
    fun getDeviceId(): String {
        val preferences = MSDK.application.getSharedPreferences(MSDK.getStorageName("device"), Context.MODE_PRIVATE)
        return preferences.getString(KEY_DEVICE_ID, null) ?: Random.nextLong(1, Long.MAX_VALUE).toString()
            .also { preferences.edit().putString(KEY_DEVICE_ID, it).apply() }
    }

    fun getLegacyDeviceId(): Any =
        Settings.Secure.getString(MSDK.application.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}

object DeviceFingerprint {
    val deviceName: String get() = Build.MODEL ?: ""
    val brandName: String get() = Build.BRAND ?: ""
}
