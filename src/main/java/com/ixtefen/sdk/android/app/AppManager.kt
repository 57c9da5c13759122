/*
 * Maps a numeric activity id to a fixed list of app package names and checks which of them is
 * installed on the device. getInstalledPackageName does the lookup. The version, version-code and
 * isInstalled queries all build on it, returning "" or 0 when it finds nothing.
 */
package com.ixtefen.sdk.android.app

import com.ixtefen.sdk.android.utils.PackageManagerUtils

object AppManager {
    /**
     * @param activityId id or type
     * @return installed package name, eg: com.facebook.katana. Empty will be return if app not installed.
     */
    fun getInstalledPackageName(activityId: Int): String {
        val type = activityId
        // An id without an entry returns "" at once, so no install check runs for it.
        val packageNames : Array<String> = when (type) {
            -3 -> {
                arrayOf("com.whatsapp", "com.whatsapp.w4b")
            }
            -4 -> {
                arrayOf("org.telegram.messenger")
            }
            -5 -> {
                arrayOf("com.instagram.android")
            }
            3 -> {
                arrayOf("com.facebook.katana", "com.facebook.lite")
            }
            5 -> {
                arrayOf("com.vkontakte.android")
            }
            6 -> {
                arrayOf("jp.naver.line.android")
            }
            11 -> {
                arrayOf("com.twitter.android")
            }
            15 -> {
                arrayOf("com.ss.android.ugc.trill", "com.zhiliaoapp.musically")
            }
            else -> {
                return ""
            }
        }
        // Array order sets priority: for id 3, when both com.facebook.katana and com.facebook.lite
        // are installed, com.facebook.katana is returned. When none is installed, the result is
        // "".
        return packageNames.firstOrNull {
            PackageManagerUtils.isPackageInstalled(it)
        } ?: ""
    }

    /**
     *
     * @param activityId id or type
     * @return installed app version, eg: 1.0.1. Empty will be return if app not installed.
     */
    fun getInstalledVersion(activityId: Int): String {
        val packageName = getInstalledPackageName(activityId)
        // The version is looked up only when a package was found; otherwise the method returns ""
        // without calling PackageManagerUtils.
        return if (packageName.isNotEmpty()) PackageManagerUtils.getPackageVersion(packageName)
        else ""
    }

    /**
     *
     * @param activityId id or type
     * @return installed app version code. 0 will be return if app not installed.
     */
    fun getInstalledVersionCode(activityId: Int): Long {
        val packageName = getInstalledPackageName(activityId)
        // Returns 0 when no package was found, matching the documented not-installed value.
        return if (packageName.isNotEmpty()) PackageManagerUtils.getPackageVersionCode(packageName)
        else 0
    }

    fun isInstalled(activityId: Int): Boolean {
        return getInstalledPackageName(activityId).isNotEmpty()
    }
}
