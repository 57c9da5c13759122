/*
 * Builds the User-Agent string from the SDK version, device model, OS release, locale, app version
 * and the configured extra entries.
 */
package com.ixtefen.sdk.android.http

import android.content.Context
import android.telephony.TelephonyManager
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.deviceId.DeviceFingerprint
import com.ixtefen.sdk.android.utils.LocaleUtils
import com.ixtefen.sdk.android.utils.PackageManagerUtils
import java.util.Locale

object UserAgentGenerator {

  /**
   * Return User-Agent info in this format:
   *
   * "{sdk-name}/{version-name}(x_user_agent)"
   *
   * where x_user_agent is "{device_name};Android {os_version};{language};{country};{app_version}"
   * followed by the valid extra entries, all separated by ";"
   *
   * Example:
   *
   * ExampleSDK/3.3.0(SM-F711B;Android 10;en;sg;app 1.2.3 4567)
   */
  fun generate(): String {
    val fileName = "ExampleSDK"
    val versionName = MSDK.versionName
    // trimEnd drops the trailing space when the release name is empty, leaving just "Android".
    val xUserAgent = "Android ${BuildEnv.Version.releaseName}".trimEnd()
    val locale = LocaleUtils.locale
    // Fields are joined with ";" inside the parentheses, and each extra adds one field; for
    // example, extras ["abc", "x y"] end the list with ";abc;x y".
    return String.format(
      LocaleUtils.locale, "%s/%s(%s)",
      fileName, versionName,
      arrayOf(
        buildDeviceName(),
        xUserAgent,
        locale.language,
        locale.country.lowercase(),
        buildAppVersion(),
        *buildExtra()
      ).joinToString(";")
    )
  }

  /**
   * Return app info in this format:
   *
   * "app {versionName} {versionCode}"
   *
   * Example:
   *
   * app 1.2.3 4567
   */
  private fun buildAppVersion(): String {
    val packageName = MSDK.application.packageName
    return "app ${PackageManagerUtils.getPackageVersion(packageName)} " +
      "${PackageManagerUtils.getPackageVersionCode(packageName)}"
  }

  /**
   * Return device name in this format:
   *
   * "{device_name} unknown"
   *
   * where "unknown" is only appended when the device has no phone radio.
   */
  private fun buildDeviceName(): String {
    val telephonyManager = MSDK.application.getSystemService(Context.TELEPHONY_SERVICE)
      as? TelephonyManager
    // A missing TelephonyManager gives a null phoneType, which is not PHONE_TYPE_NONE, so
    // "unknown" is added only when the service reports no radio; trim removes the trailing space
    // in the other case.
    return ("${DeviceFingerprint.deviceName} " +
      (if (telephonyManager?.phoneType == TelephonyManager.PHONE_TYPE_NONE) "unknown" else "")).trim()
  }

  /**
   * Returns a list of content to be added to User-Agent header
   * from the extra User-Agent entries of [MSDK.configs].
   *
   * Valid characters are alphanumeric, period, dash, underscore, and space.
   */
  private fun buildExtra(): Array<String> {
    // Entries that fail the pattern are dropped silently rather than rejected.
    return MSDK.configs.extraUserAgent.filter {
      it.matches(EXTRA_USER_AGENT_REGEX)
    }.toTypedArray()
  }

  /**
   * Allows letters, digits, "_", ".", "-" and inner spaces, but no trailing space; the empty
   * string also matches, giving an empty field.
   */
  private val EXTRA_USER_AGENT_REGEX = "^(?:[A-Za-z0-9_.\\- ]*[A-Za-z0-9_.\\-])?$".toRegex()
}
