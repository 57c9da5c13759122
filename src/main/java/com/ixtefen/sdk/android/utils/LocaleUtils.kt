/*
 * The locale the SDK formats and reports with: the application's current one.
 */
package com.ixtefen.sdk.android.utils

import com.ixtefen.sdk.android.MSDK
import java.util.Locale

object LocaleUtils {
    val locale: Locale
        get() = MSDK.application.resources.configuration.locales[0] ?: Locale.getDefault()

    /** "en_US" style: language, then the country when there is one. */
    fun convertToString(locale: Locale): String =
        listOf(locale.language, locale.country).filter { it.isNotEmpty() }.joinToString("_")
}
