/*
 * Extends Intent, Bundle and some collection types with helpers for passing data between
 * components. Each typed getter checks BuildEnv.Version. On Android 13 and above it uses the
 * class-checked platform lookup, and on older releases it uses the untyped call plus a Kotlin
 * cast, so callers keep one signature on every release. The URI helpers grant read access and set
 * data or a MIME type, which UriUtils resolves from the URI and a FileType. The remaining
 * functions copy string pairs or maps into a new Bundle.
 */
package com.ixtefen.sdk.android.exts

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.model.FileType
import com.ixtefen.sdk.android.model.PendingIntentFlag
import com.ixtefen.sdk.android.utils.PackageManagerUtils
import com.ixtefen.sdk.android.utils.UriUtils
import java.io.Serializable

/**
 * Checks if the intent is valid according to [PackageManagerUtils].
 */
fun Intent.isValid(): Boolean {
    return PackageManagerUtils.isIntentValid(this)
}

/**
 * Reversely checks if [isValid].
 */
fun Intent.isInvalid(): Boolean {
    return !isValid()
}

/**
 * Each listed package is granted read permission on uri through the application context before the
 * URI is stored. With no package names, only the extra is put.
 */
fun Intent.putExtraUri(key: String, uri: Uri, vararg packageNames: String) {
    packageNames.forEach {
        MSDK.application.grantUriPermission(it, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    putExtra(key, uri)
}

fun PendingIntentFlag.toMutable(): Int {
    val flag = if (BuildEnv.Version.isAndroid12orAbove()) {
        // FLAG_MUTABLE is added by bitwise OR on Android 12 and above, and older releases get
        // value unchanged.
        value or PendingIntent.FLAG_MUTABLE
    } else value

    return flag
}

// region Fix getSerializable deprecation warnings

inline fun <reified T : Serializable> Intent.serializable(key: String): T? {
    return if (BuildEnv.Version.isAndroid13orAbove()) {
        getSerializableExtra(key, T::class.java)
    } else {
        // On older releases the untyped lookup is used, and `as? T` turns a value of another type
        // into null instead of throwing.
        @Suppress("DEPRECATION")
        getSerializableExtra(key) as? T
    }
}

inline fun <reified T : Serializable> Bundle.serializable(key: String): T? {
    return if (BuildEnv.Version.isAndroid13orAbove()) {
        getSerializable(key, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        getSerializable(key) as? T
    }
}

// endregion

// region Fix getParcelableArrayListExtra/getParcelableArrayList deprecation warnings

inline fun <reified T : Parcelable> Intent.parcelableArrayList(key: String): ArrayList<T> {
    return if (BuildEnv.Version.isAndroid13orAbove()) {
        // A missing key yields a new empty list, so callers never receive null.
        getParcelableArrayListExtra(key, T::class.java) ?: arrayListOf()
    } else {
        @Suppress("DEPRECATION")
        getParcelableArrayListExtra(key) ?: arrayListOf()
    }
}

inline fun <reified T : Parcelable> Bundle.parcelableArrayList(key: String): ArrayList<T> {
    return if (BuildEnv.Version.isAndroid13orAbove()) {
        getParcelableArrayList(key, T::class.java) ?: arrayListOf()
    } else {
        @Suppress("DEPRECATION")
        getParcelableArrayList(key) ?: arrayListOf()
    }
}

// endregion

// region Fix getParcelableExtra/getParcelable deprecation warnings

inline fun <reified T : Parcelable> Intent.parcelable(key: String): T? {
    return if (BuildEnv.Version.isAndroid13orAbove()) {
        getParcelableExtra(key, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelableExtra(key) as? T
    }
}

inline fun <reified T : Parcelable> Bundle.parcelable(key: String): T? {
    return if (BuildEnv.Version.isAndroid13orAbove()) {
        getParcelable(key, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelable(key) as? T
    }
}

// endregion

// region Set data and MIME type

/**
 * Calculates the MIME type from [uri] and [fileType], then sets it together with [uri] on the intent.
 * If no MIME type can be calculated from [uri], fallbacks to [fileType].
 */
suspend fun Intent.setDataAndFileType(
    uri: Uri?,
    fileType: FileType
) {
    // The read grant is added to the flags already on the intent.
    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    var mimeType = UriUtils.getMimeType(uri, fileType)
    // When UriUtils returns null, the MIME type that fileType itself maps to is used instead.
    if (mimeType == null) {
        mimeType = fileType.toMimeType()
    }
    setDataAndType(uri, mimeType)
}

/**
 * Calculates the MIME type from [uri] and [fileType], then sets it on the intent.
 *
 * @return Whether the MIME type is set.
 */
suspend fun Intent.setMimeType(
    uri: Uri?,
    fileType: FileType
): Boolean {
    val mimeType = UriUtils.getMimeType(uri, fileType)
    if (mimeType != null) {
        // Setting type clears any data URI previously set on the intent. When no MIME type was
        // found, the intent is left untouched and false is returned.
        type = mimeType
    }
    return mimeType != null
}

// endregion

// region toBundle functions

fun Pair<String, String>.toBundle(): Bundle {
    return Bundle().apply {
        putString(first, second)
    }
}

fun List<Pair<String, String>>.toBundle(): Bundle {
    return Bundle().apply {
        // Bundle.putString overwrites, so with duplicate keys the last pair wins, e.g.
        // [("a","1"),("a","2")] gives a -> "2".
        forEach { (key, value) ->
            putString(key, value)
        }
    }
}

fun Map<String, String>.toBundle(): Bundle {
    return Bundle().apply {
        forEach { (key, value) ->
            putString(key, value)
        }
    }
}

// endregion
