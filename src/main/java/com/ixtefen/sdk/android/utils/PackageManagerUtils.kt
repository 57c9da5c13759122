/*
 * Wraps PackageManager queries and component toggles for the SDK's host application, reading
 * everything through MSDK.application, so that must be initialised first. Each lookup picks the
 * Android 13+ overload, which takes a typed flags object built from the Int via toLong, or the
 * deprecated Int overload on older releases, so callers always pass plain Int flags. Lookups for
 * absent packages or components return null instead of throwing NameNotFoundException. The
 * higher-level helpers turn that null into false, an empty string, 0L or an empty Bundle. Nothing
 * is cached; each call queries the system again.
 */
package com.ixtefen.sdk.android.utils

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import androidx.core.content.pm.PackageInfoCompat
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK

/**
 * A utility object that facilitates calling [PackageManager] methods.
 */
object PackageManagerUtils {

    /**
     * Used to determine whether an [Intent] resolves to an activity of this package.
     */
    fun hasActivity(intent: Intent, flags: Int = 0): Boolean =
        queryIntentActivities(intent, flags)
            .any { it.activityInfo.packageName == MSDK.application.packageName }

    /**
     * Used to find all [ComponentName]s that deeplink will resolve to, filtered by
     * this package.
     */
    fun findDeeplinkComponents(deeplink: String): Sequence<ComponentName> =
        queryIntentActivities(
            Intent(Intent.ACTION_VIEW).apply {
                // Uri.parse does not validate, so a malformed deeplink still builds an intent that
                // simply matches nothing and yields an empty sequence.
                data = Uri.parse(deeplink)
                // MATCH_DEFAULT_ONLY keeps only filters declaring CATEGORY_DEFAULT, and with
                // BROWSABLE added a matching activity must declare both categories along with the
                // VIEW action and a data pattern fitting the URI.
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_BROWSABLE)
            },
            PackageManager.MATCH_DEFAULT_ONLY
        )
            .asSequence()
            .filter { it.activityInfo.packageName == MSDK.application.packageName }
            .mapNotNull { it.activityInfo?.run { ComponentName(packageName, name) } }

    /**
     * Utility function for [PackageManager.getActivityInfo]
     */
    fun getActivityInfo(
        activityName: String,
        flags: Int = PackageManager.GET_META_DATA,
    ): ActivityInfo? = try {
        // Flags are widened to Long for ComponentInfoFlags.of; on older releases the same Int goes
        // to the deprecated overload unchanged, so both branches ask for the same data.
        if (BuildEnv.Version.isAndroid13orAbove()) {
            MSDK.application.packageManager.getActivityInfo(
                ComponentName(MSDK.application.packageName, activityName),
                PackageManager.ComponentInfoFlags.of(flags.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            MSDK.application.packageManager.getActivityInfo(
                ComponentName(MSDK.application.packageName, activityName),
                flags
            )
        }
    } catch (nnfe: PackageManager.NameNotFoundException) {
        // Only NameNotFoundException is turned into null; any other exception from PackageManager
        // still reaches the caller.
        null
    }

    /**
     * Utility function for [PackageManager.getApplicationIcon]
     */
    val appIcon: Drawable?
        get() = try {
            // run supplies both packageManager and packageName from the application, so the icon
            // is always this package's own.
            MSDK.application.run {
                packageManager.getApplicationIcon(
                    packageName
                )
            }
        } catch (nnfe: PackageManager.NameNotFoundException) {
            null
        }

    /**
     * Returns the application's label.
     */
    val appName: String
        get() = MSDK.application.applicationInfo.loadLabel(
            MSDK.application.packageManager
        ).toString()

    /**
     * Returns the version name of this package.
     */
    val appVersion: String
        get() = getPackageVersion(MSDK.application.packageName)

    /**
     * Utility function of [PackageManager.getApplicationInfo]
     */
    fun getApplicationInfo(
        packageName: String,
        flags: Int = 0,
    ): ApplicationInfo? = try {
        // Unlike the component lookups, this takes any package name; on Android 11 and above a
        // package hidden by package visibility rules is also reported as not found.
        if (BuildEnv.Version.isAndroid13orAbove()) {
            MSDK.application.packageManager.getApplicationInfo(
                packageName,
                PackageManager.ApplicationInfoFlags.of(flags.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            MSDK.application.packageManager.getApplicationInfo(
                packageName,
                flags
            )
        }
    } catch (nnfe: PackageManager.NameNotFoundException) {
        // isPackageInstalled turns this null into false and metaDataBundle turns it into an empty
        // Bundle, so absent packages never throw from those helpers.
        null
    }

    /**
     * Utility function that retrieves the application's meta-data [Bundle],
     * or an empty [Bundle] if none is found.
     */
    val metaDataBundle: Bundle
        get() = getApplicationInfo(
            MSDK.application.packageName,
            PackageManager.GET_META_DATA
        )?.metaData ?: Bundle()

    /**
     * Utility function of [PackageManager.getPackageInfo].
     */
    fun getPackageVersion(packageName: String): String =
        getPackageInfo(packageName)?.versionName ?: ""

    /**
     * Utility function of [PackageManager.getPackageInfo].
     */
    fun getPackageVersionCode(packageName: String): Long =
        getPackageInfo(packageName)?.let { PackageInfoCompat.getLongVersionCode(it) } ?: 0L

    /**
     * Utility function to get package info for a given packageName
     */
    private fun getPackageInfo(packageName: String, flags: Int = 0): PackageInfo? = try {
        // Default flags of 0 request no extra sections, yet versionName and the version code are
        // still filled. getPackageVersion maps a missing package or null versionName to an empty
        // string, and getPackageVersionCode maps a missing package to 0L, with PackageInfoCompat
        // combining the major and minor version codes into one Long.
        if (BuildEnv.Version.isAndroid13orAbove()) {
            MSDK.application.packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(flags.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            MSDK.application.packageManager.getPackageInfo(
                packageName,
                flags
            )
        }
    } catch (nnf: PackageManager.NameNotFoundException) {
        null
    }

    /**
     * Utility function for [PackageManager.getProviderInfo]
     */
    fun getProviderInfo(
        providerName: String,
        flags: Int = PackageManager.GET_META_DATA,
    ): ProviderInfo? = try {
        // providerName must be the full class name of a provider in this package, since the
        // ComponentName always uses the own package; anything else is not found and gives null.
        if (BuildEnv.Version.isAndroid13orAbove()) {
            MSDK.application.packageManager.getProviderInfo(
                ComponentName(MSDK.application.packageName, providerName),
                PackageManager.ComponentInfoFlags.of(flags.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            MSDK.application.packageManager.getProviderInfo(
                ComponentName(MSDK.application.packageName, providerName),
                flags
            )
        }
    } catch (nnfe: PackageManager.NameNotFoundException) {
        null
    }

    /**
     * Utility function for [PackageManager.getServiceInfo]
     */
    fun getServiceInfo(
        serviceName: String,
        flags: Int = PackageManager.GET_META_DATA,
    ): ServiceInfo? = try {
        // Same pattern as getProviderInfo: the service name is resolved against this package only,
        // and a missing service yields null.
        if (BuildEnv.Version.isAndroid13orAbove()) {
            MSDK.application.packageManager.getServiceInfo(
                ComponentName(MSDK.application.packageName, serviceName),
                PackageManager.ComponentInfoFlags.of(flags.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            MSDK.application.packageManager.getServiceInfo(
                ComponentName(MSDK.application.packageName, serviceName),
                flags
            )
        }
    } catch (nnfe: PackageManager.NameNotFoundException) {
        null
    }

    /**
     * Used to determine whether an [Intent] resolves to a service of this package.
     */
    fun hasService(intent: Intent, flags: Int = 0): Boolean =
        queryIntentServices(intent, flags)
            .any { it.serviceInfo.packageName == MSDK.application.packageName }

    /**
     * Utility function to check if the intent that it is passed into can be executed
     * by the device or not.
     */
    fun isIntentValid(intent: Intent): Boolean =
        resolveActivity(intent) != null

    /**
     * Determine whether a package is installed and enabled, by name.
     */
    fun isPackageInstalled(packageName: String): Boolean =
        getApplicationInfo(packageName)?.enabled == true

    /**
     * Utility function for [PackageManager.queryIntentActivities]
     */
    fun queryIntentActivities(intent: Intent, flags: Int = 0): List<ResolveInfo> =
        with (MSDK.application.packageManager) {
            // hasActivity and findDeeplinkComponents both filter this list by package name, so an
            // empty list makes them return false or an empty sequence.
            if (BuildEnv.Version.isAndroid13orAbove()) {
                queryIntentActivities(
                    intent,
                    PackageManager.ResolveInfoFlags.of(flags.toLong())
                )
            } else {
                // Inside with, the PackageManager receiver is innermost, so this unqualified
                // (Intent, Int) call binds to PackageManager's method rather than recursing into
                // this function.
                @Suppress("DEPRECATION")
                queryIntentActivities(
                    intent,
                    flags
                )
            }
        }

    fun queryIntentServices(intent: Intent, flags: Int = 0): List<ResolveInfo> =
        with (MSDK.application.packageManager) {
            // Backs hasService, which returns true only if some match belongs to this package; an
            // empty list gives false.
            if (BuildEnv.Version.isAndroid13orAbove()) {
                queryIntentServices(
                    intent,
                    PackageManager.ResolveInfoFlags.of(flags.toLong())
                )
            } else {
                @Suppress("DEPRECATION")
                queryIntentServices(
                    intent,
                    flags
                )
            }
        }

    fun resolveActivity(intent: Intent, flags: Int = 0): ResolveInfo? =
        with(MSDK.application.packageManager) {
            // Returns the single best match or null; isIntentValid calls it with flags 0, so an
            // intent with no resolving activity counts as invalid.
            if (BuildEnv.Version.isAndroid13orAbove()) {
                resolveActivity(
                    intent,
                    PackageManager.ResolveInfoFlags.of(flags.toLong())
                )
            } else {
                @Suppress("DEPRECATION")
                resolveActivity(
                    intent,
                    flags
                )
            }
        }

    /**
     * Enabling writes COMPONENT_ENABLED_STATE_DEFAULT, which restores the manifest's declared
     * state instead of forcing enabled, so a component declared disabled in the manifest stays
     * disabled; DONT_KILL_APP keeps the app process running across the change.
     */
    fun setComponentEnable(componentName: ComponentName, enable: Boolean): Unit =
        MSDK.application.packageManager.setComponentEnabledSetting(
            componentName,
            if (enable)
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
            else
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
}
