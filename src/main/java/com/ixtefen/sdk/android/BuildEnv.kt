/*
 * The build and Android version the SDK runs on.
 */
package com.ixtefen.sdk.android

import android.content.pm.ApplicationInfo
import android.os.Build

object BuildEnv {
    /**
     * Tests the FLAG_DEBUGGABLE bit of the host application's flags, so MSDK.application must be
     * set first; reading that lateinit property earlier throws.
     */
    val isDebuggable: Boolean
        get() = MSDK.application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    object Version {
        val sdkInt: Int get() = Build.VERSION.SDK_INT
        /**
         * RELEASE is treated as possibly null, and null becomes an empty string.
         */
        val releaseName: String get() = Build.VERSION.RELEASE ?: ""

        fun isAndroid6orAbove() = sdkInt >= Build.VERSION_CODES.M
        val isAndroid8Above get() = sdkInt >= Build.VERSION_CODES.O
        fun isAndroid9orAbove() = sdkInt >= Build.VERSION_CODES.P
        val isAndroid10orAbove get() = sdkInt >= Build.VERSION_CODES.Q
        /**
         * The getter of the property above already has the JVM name isAndroid10orAbove, so this
         * function needs another JVM name; both return the same answer.
         */
        @JvmName("isAndroid10orAboveNow")
        fun isAndroid10orAbove() = isAndroid10orAbove
        val isAndroid11orAbove get() = sdkInt >= Build.VERSION_CODES.R
        fun isAndroid12orAbove() = sdkInt >= Build.VERSION_CODES.S
        fun isAndroid13orAbove() = sdkInt >= Build.VERSION_CODES.TIRAMISU
    }
}
