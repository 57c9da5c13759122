/*
 * Adds configuration-based helpers to MSDK, mainly storage names built from a configured or
 * default prefix, plus a factory for interface proxies.
 */
package com.ixtefen.sdk.android.exts

import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.MSDKConfigs
import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

/**
 * Always reads the MSDK.configs object, whatever the receiver.
 */
@get:JacocoExcludeGenerated
val MSDK.config: MSDKConfigs
    get() = MSDK.configs

/**
 * Returns the full storage name, prefixed with the custom storage name prefix,
 * or with `com.ixtefen.android.msdk` when no custom prefix is set.
 *
 * ### Examples:
 * - `getStorageName("feature_name")` returns `"com.ixtefen.android.msdk.feature_name"` without a custom prefix
 */
fun MSDK.getStorageName(fileName: String) = "${getStorageNamePrefix("com.ixtefen.android.msdk")}.$fileName"

/**
 * The prefix is resolved in order: the configured prefix, then fallback, then "com.ixtefen.msdk",
 * skipping empty strings. For example, prefix "game" with getStorageName("auth") gives
 * "game.auth".
 */
internal fun MSDK.getStorageNamePrefix(fallback: String = ""): String =
    MSDK.configs.customStorageNamePrefix?.takeIf { it.isNotEmpty() }
        ?: fallback.takeIf { it.isNotEmpty() }
        ?: "com.ixtefen.msdk"

/**
 * Creates a proxy of [T] whose methods do nothing.
 */
@JacocoExcludeGenerated
inline fun <reified T : Any> noOpDelegate(): T =
    Proxy.newProxyInstance(
        T::class.java.classLoader,
        arrayOf<Class<*>>(T::class.java),
        InvocationHandler { _, _, _ -> },
    ) as T
