/*
 * Keeps decoded images in memory, by Uri and size, so a view shows a known image again without
 * decoding it anew.
 */
package com.ixtefen.sdk.android.image

import android.graphics.Bitmap
import android.net.Uri
import android.util.LruCache
import android.util.Size
import com.ixtefen.sdk.android.model.FileType

internal object ImageCacheManager {
    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8 / 1024).toInt()) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
    }

    /** The cached bitmap, or the image decoded now and cached; null when it cannot be decoded. */
    suspend fun Uri.getOrPut(size: Size?): Bitmap? {
        val key = "$this@$size"
        cache.get(key)?.let { return it }
        return UriBitmapDecoderFactory.create(FileType.IMAGE)?.toBitmap(this, size)?.also { cache.put(key, it) }
    }
}
