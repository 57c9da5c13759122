/*
 * Classifies the app's current network into a ConnectivityType and reports whether it can reach
 * the internet. It uses NetworkCapabilities on Android 6 and above, and the deprecated NetworkInfo
 * API below that. Every property reads live state through the ConnectivityManager getter, so
 * nothing is cached and MSDK.application must be set before any read. networkName is just
 * connectivityType formatted for display.
 */
package com.ixtefen.sdk.android.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.exts.wordCase

object NetworkUtils {

    /**
     * Looked up again on every access, so each property read queries the system service afresh.
     */
    private val connectivityManager: ConnectivityManager
        get() = MSDK.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    val networkName: String
        get() = connectivityType.name.wordCase()

    val connectivityType: ConnectivityType
        get() { return if (BuildEnv.Version.isAndroid6orAbove()) {
            val activeNetwork = connectivityManager.activeNetwork ?: return ConnectivityType.NONE
            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return ConnectivityType.NONE
            // Checked in order, so a network carrying both Wi-Fi and cellular reports WIFI; any
            // other transport, such as VPN alone, falls through to NONE.
            when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectivityType.WIFI
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectivityType.CELLULAR
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ConnectivityType.ETHERNET
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> ConnectivityType.BLUETOOTH
                else -> ConnectivityType.NONE
            }
        } else {
            @Suppress("DEPRECATION")
            val networkInfo = connectivityManager.activeNetworkInfo ?: return ConnectivityType.NONE
            if(!networkInfo.isConnected) return ConnectivityType.NONE
            when (networkInfo.type) {
                ConnectivityManager.TYPE_WIFI -> ConnectivityType.WIFI
                ConnectivityManager.TYPE_MOBILE -> ConnectivityType.CELLULAR
                ConnectivityManager.TYPE_ETHERNET -> ConnectivityType.ETHERNET
                ConnectivityManager.TYPE_BLUETOOTH -> ConnectivityType.BLUETOOTH
                else -> ConnectivityType.NONE
            }
        } }

    val isNetworkConnected: Boolean
        get() = if(BuildEnv.Version.isAndroid6orAbove()) {
            val activeNetwork = connectivityManager.activeNetwork ?: return false
            // Needs both INTERNET and VALIDATED, so a Wi-Fi network behind a captive portal gives
            // false here while connectivityType still reports WIFI; the legacy branch only checks
            // isConnected.
            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                && (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        } else {
            @Suppress("DEPRECATION")
            connectivityManager.activeNetworkInfo?.isConnected ?: false
        }

    enum class ConnectivityType {
        NONE,
        WIFI,
        CELLULAR,
        ETHERNET,
        BLUETOOTH
    }
}
