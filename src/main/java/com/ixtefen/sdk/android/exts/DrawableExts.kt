/*
 * Turns drawables and image resources into bitmaps or drawables, and builds circle or
 * rounded-rectangle shapes filled with a ColorDrawable's color. ImageResource conversion prefers a
 * resource id over raw image bytes and decodes the bytes through decodeBitmap. Bitmap conversion
 * returns null instead of throwing on invalid sizes or low memory.
 */
package com.ixtefen.sdk.android.exts

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap as drawableToBitmap
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import com.ixtefen.sdk.android.model.ImageResource

@Suppress("NOTHING_TO_INLINE")
inline fun Drawable.toBitmap(width: Int = intrinsicWidth, height: Int = intrinsicHeight): Bitmap? = try {
    // Opaque drawables use RGB_565, which needs 2 bytes per pixel instead of 4 for ARGB_8888.
    val bitmapConfig: Bitmap.Config = if (opacity != PixelFormat.OPAQUE) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565
    // Requested sizes are capped at the intrinsic size, so a 200x200 request on a 100x50 drawable
    // gives 100x50; a drawable without an intrinsic size reports -1, so the requested size is used
    // as given, and the IllegalArgumentException raised for a size that is not positive returns null.
    drawableToBitmap(
        if (intrinsicWidth > 0) width.coerceAtMost(intrinsicWidth) else width,
        if (intrinsicHeight > 0) height.coerceAtMost(intrinsicHeight) else height,
        bitmapConfig
    )
} catch (_: IllegalArgumentException) {
    null
} catch (_: OutOfMemoryError) {
    null
}

/**
 * The oval fills the drawable's bounds, so it is a circle only when those bounds are square.
 */
@JacocoExcludeGenerated
fun ColorDrawable.toCircular(): Drawable {
    return GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(this@toCircular.color)
    }
}

fun ImageResource?.toDrawable(): Drawable? = when {
    this == null -> null
    // A non-zero resource id wins even when bytes are also present; with id 0 and missing or
    // undecodable bytes the result is null.
    imageRes != 0 -> ContextCompat.getDrawable(MSDK.application, imageRes)
    else -> {
        imageData?.let { imageData ->
            imageData.decodeBitmap()?.let { bitmap ->
                BitmapDrawable(MSDK.application.resources, bitmap)
            }
        }
    }
}

@JacocoExcludeGenerated
fun ColorDrawable.toRoundedCorner(cornerRadius: Float): Drawable {
    return GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(this@toRoundedCorner.color)
        this.cornerRadius = cornerRadius
    }
}
