/*
 * Swaps a Throwable with a null message for one with an empty message that keeps its cause.
 */
@file:JvmName("MSDKErrorKt")

package com.ixtefen.sdk.android.model

internal fun Throwable.ensureMessageIsNotNull(): Throwable {
    return when (message) {
        null -> {
            Throwable("", cause)
        }
        else -> this
    }
}
