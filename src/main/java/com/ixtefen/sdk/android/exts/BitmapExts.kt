/*
 * Converts between byte arrays, bitmaps and drawables, always building drawables with the
 * application resources taken from MSDK. The suspend helpers move decoding and PNG encoding onto
 * MSDKDispatchers.IO, while the plain decoders turn an OutOfMemoryError into null, so a null check
 * covers both bad input and low memory. The use helper recycles its bitmap when the block ends, so
 * the bitmap must not be drawn or kept after that.
 */
package com.ixtefen.sdk.android.exts

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.withContext

/**
 * An empty array returns null at once without switching threads; any other array is decoded by
 * decodeBitmap on the IO dispatcher.
 */
suspend fun ByteArray.toBimap(): Bitmap? {
    if (size == 0)
        return null
    return withContext(MSDKDispatchers.IO) {
        decodeBitmap()
    }
}

@JacocoExcludeGenerated
fun Bitmap.toCircular(): Drawable = RoundedBitmapDrawableFactory.create(MSDK.application.resources, this).apply {
    isCircular = true
}

fun Bitmap?.toDrawable(): Drawable? = this?.let {
    BitmapDrawable(MSDK.application.resources, this)
}

@JacocoExcludeGenerated
fun Bitmap.toRoundedCorner(radius: Float): Drawable = RoundedBitmapDrawableFactory.create(MSDK.application.resources, this).apply {
    cornerRadius = radius
}

/**
 * Returns null both when BitmapFactory cannot decode the bytes and when decoding runs out of
 * memory.
 */
@JacocoExcludeGenerated
fun ByteArray.decodeBitmap(): Bitmap? = try {
    BitmapFactory.decodeByteArray(this, 0, size)
} catch (_: OutOfMemoryError) {
    null
}

@JacocoExcludeGenerated
fun Resources.decodeBitmap(resId: Int): Bitmap? = try {
    BitmapFactory.decodeResource(this, resId)
} catch (_: OutOfMemoryError) {
    null
}

@Suppress("NOTHING_TO_INLINE")
suspend inline fun Bitmap?.toBytes(): ByteArray? {
    this ?: return null
    return withContext(MSDKDispatchers.IO) {
        ByteArrayOutputStream().use {
            compress(Bitmap.CompressFormat.PNG, 100, it)
            it.toByteArray()
        }
    }
}

/**
 * Recycles even when the block throws, and skips the call when the block has already recycled the
 * bitmap itself.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun <R> Bitmap.use(block: Bitmap.() -> R): R {
    return try {
        block()
    } finally {
        if (!isRecycled) {
            recycle()
        }
    }
}
