/*
 * String and CharSequence helpers for null-tolerant conversion, file-name extensions, hex color
 * checks, SHA-256 hashing, URL schemes and casing. Each function stands alone. Nullable receivers
 * are mapped to empty strings, null, defaults or a Result.Failure rather than throwing.
 */
package com.ixtefen.sdk.android.exts

import android.webkit.URLUtil
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.utils.LocaleUtils
import java.security.MessageDigest
import java.util.Locale
import java.util.regex.Pattern

/**
 * Returns an empty string for null or the literal "null".
 */
fun String?.emptyIfLiteralNull(): String =
    if (this?.equals("null", ignoreCase = true) == true) ""
    else this ?: ""

/**
 * Prefixes each single quote with a backslash, so it's becomes it\'s.
 */
fun String.escapeSingleQuotes(): String = this.replace("'", "\\'")

/**
 * if the given string does not have file extension, we create a fallback one.
 */
inline fun CharSequence.fallbackFileExtension(extension: () -> String): String {
    // The lambda runs only when there is no extension, and a leading dot is stripped: "photo" with
    // ".png" gives "photo.png", while "a.jpg" comes back unchanged.
    return if (this.getFileNameExtension().isEmpty())
        "$this.${extension.invoke().removePrefix(".")}"
    else this.toString()
}


/**
 * Returns the text after the last dot, or empty when there is no dot: "archive.tar.gz" gives "gz".
 */
fun CharSequence.getFileNameExtension(): String = this.toString().substringAfterLast(".", "")

fun String?.isHexColor(): Boolean {
    if (this == null) return false
    // Accepts only #RGB or #RRGGBB, such as "#fff" or "#A1B2C3". Eight-digit forms and strings
    // without '#' fail.
    return Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$").matcher(this).matches()
}

fun String?.requireNotEmpty(errorMessage: String = ""): Result<String> = when {
    // Null and empty both fail with INVALID_PARAMETERS carrying errorMessage.
    this.isNullOrEmpty() -> Result.Failure(withCauseMessage(CommonError.INVALID_PARAMETERS, errorMessage))
    else -> Result.Success(this)
}

fun String?.takeIfNotEmpty(): String? {
    return if (this.isNullOrEmpty()) null else this
}

fun String?.toIntOrElse(defValue: Int): Int = this?.toIntOrNull() ?:defValue

fun String?.toLongOrElse(defValue: Long): Long = this?.toLongOrNull() ?: defValue

@JacocoExcludeGenerated
fun String.toSha256(): ByteArray {
    // Returns the 32-byte digest of the UTF-8 bytes. On any exception it logs and returns an empty
    // array, so callers must check the size.
    return try {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.digest(toByteArray(Charsets.UTF_8))
    } catch (e: Exception) {
        Logger.w(e, false)
        return byteArrayOf()
    }
}

fun String.withUrlScheme(useHttps: Boolean = false): String = when {
    URLUtil.isNetworkUrl(this) -> this
    useHttps -> "https://$this"
    else -> "http://$this"
}

/**
 * Lowercases the string and title-cases its first character.
 * If empty string, returns empty string.
 */
fun String?.wordCase(): String {
    return if (this == null)
        ""
    else {
        // Lowercasing uses the root locale, while the first character is title-cased with
        // LocaleUtils.locale: "hELLO" gives "Hello".
        val result = this.lowercase(Locale.ROOT)
        if (result.isNotEmpty())
            result[0].titlecase(LocaleUtils.locale) + result.substring(1)
        else result
    }
}
