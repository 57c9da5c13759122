/*
 * Wraps Gson so that null or empty input and any exception during parsing or serialization give a
 * fallback instead of throwing. The reified type reaches Gson only as T::class.java, so type
 * arguments such as a list's element type are not passed on.
 */
package com.ixtefen.sdk.android.exts

import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import com.google.gson.Gson

@JacocoExcludeGenerated
@Suppress("NOTHING_TO_INLINE")
inline fun <reified T> Gson.fromJsonOrElse(json: String?, default: T): T {
    return try {
        // Both null and an empty string return the default without calling Gson.
        if (json.isNullOrEmpty()) {
            default
        } else {
            fromJson(json, T::class.java) ?: default
        }
    } catch (ignore: Exception) {
        default
    }
}

@JacocoExcludeGenerated
@Suppress("NOTHING_TO_INLINE")
inline fun <reified T> Gson.fromJsonOrNull(json: String?): T? {
    return try {
        if (json.isNullOrEmpty()) {
            null
        } else {
            fromJson(json, T::class.java)
        }
    } catch (ignore: Exception) {
        null
    }
}

@JacocoExcludeGenerated
fun Gson.toJsonOrElse(value: Any?, default: String): String {
    return try {
        // A null value returns the default instead of Gson's literal null output.
        if (value == null) {
            default
        } else {
            toJson(value)
        }
    } catch (ignore: Exception) {
        default
    }
}

@JacocoExcludeGenerated
@Suppress("NOTHING_TO_INLINE")
inline fun Gson.toJsonOrEmpty(value: Any?): String {
    return toJsonOrElse(value, "")
}
