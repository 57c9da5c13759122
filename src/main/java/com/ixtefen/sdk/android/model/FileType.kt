/*
 * Maps file categories to MIME types, with wildcard subtypes for media.
 */
package com.ixtefen.sdk.android.model

enum class FileType {
    DEFAULT,
    IMAGE,
    VIDEO;

    fun toMimeType(): String = when (this) {
        DEFAULT -> "text/plain"
        IMAGE   -> "image/*"
        VIDEO   -> "video/*"
    }
}
