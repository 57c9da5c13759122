package com.ixtefen.sdk.android

import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric

/**
 * Android's part of a process start for the SDK: the manifest's start-up provider runs. Tests share
 * one class loader, so androidx.startup's record of what already ran and the SDK's report
 * handler are dropped first, as in a new process.
 */
object MSDKTestStart {
    @JvmStatic
    fun start() {
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        com.ixtefen.sdk.android.log.ExceptionReporter.reportHandler = null
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }
}
