/*
 * Decodes an image Uri into a Bitmap, optionally shrunk to fit a size limit. toBitmap sends http
 * and https addresses to networkUriToBitmap, which reads a URL stream, and sends all other Uris to
 * fileUriToBitmap, which reads through the content resolver. Both decode on the IO dispatcher and
 * log and return null on any failure. Android 9+ local Uris use ImageDecoder with an exact target
 * size. Network Uris and older versions use a two-pass BitmapFactory decode with a power-of-two
 * sample size.
 */
package com.ixtefen.sdk.android.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.util.Size
import android.webkit.URLUtil
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.log.Logger
import kotlinx.coroutines.withContext
import java.io.InputStream
import java.net.URL
import kotlin.math.min

internal class ImageUriBitmapDecoder : UriBitmapDecoder {

    /**
     * Doubles the sample size while the halved original, divided by it, still covers the target on
     * both axes. Example: 4000x3000 with target 1000x750 gives 2, then 4, and stops at 4.
     */
    private fun computeInSampleSize(original: Size, target: Size): Int {
        val targetWidth = target.width
        val targetHeight = target.height
        if (targetWidth <= 0 || targetHeight <= 0) return 1

        val ow = original.width
        val oh = original.height
        if (oh <= targetHeight && ow <= targetWidth) return 1

        var inSampleSize = 1
        val halfHeight = oh / 2
        val halfWidth = ow / 2

        while ((halfHeight / inSampleSize) >= targetHeight &&
            (halfWidth / inSampleSize) >= targetWidth
        ) {
            inSampleSize *= 2
        }

        return inSampleSize
    }

    /**
     * The larger limit axis picks the scale, and a tie takes the smaller ratio. Example: 2000x1000
     * with limit 500x0 gives scale 0.25 and returns 500x250.
     */
    internal fun computeTargetSize(original: Size, limit: Size?): Size? {
        val originalWidth = original.width
        val originalHeight = original.height
        if (originalWidth <= 0 || originalHeight <= 0 || limit == null) return null

        val widthLimit = limit.width
        val heightLimit = limit.height
        if (widthLimit <= 0 && heightLimit <= 0) return null

        val scale = when {
            widthLimit > heightLimit -> widthLimit.toFloat() / originalWidth
            heightLimit > widthLimit -> heightLimit.toFloat() / originalHeight
            else -> min(
                widthLimit.toFloat() / originalWidth,
                heightLimit.toFloat() / originalHeight
            )
        }

        // Capping at 1 keeps images smaller than the limit at their own size. coerceAtLeast(1)
        // below keeps extreme aspect ratios from rounding to zero.
        val upscaleScale = scale.coerceAtMost(1f)
        val targetWidth = (originalWidth * upscaleScale).toInt().coerceAtLeast(1)
        val targetHeight = (originalHeight * upscaleScale).toInt().coerceAtLeast(1)
        return Size(targetWidth, targetHeight)
    }

    @JacocoExcludeGenerated
    private suspend fun fileUriToBitmap(uri: Uri, limit: Size? = null): Bitmap? {
        return MSDK.application.contentResolver.let { contentResolver ->
            withContext(MSDKDispatchers.IO) {
                runCatching {
                    if (BuildEnv.Version.isAndroid9orAbove()) {
                        // The header lambda runs after the size is known and before pixels are
                        // decoded, so the target size applies to this decode.
                        ImageDecoder.decodeBitmap(ImageDecoder.createSource(contentResolver, uri)) { decoder, info, _ ->
                            computeTargetSize(info.size, limit)?.let { target ->
                                decoder.setTargetSize(target.width, target.height)
                            }
                            // Lets the decoder choose a lower-memory pixel configuration.
                            decoder.memorySizePolicy =
                                ImageDecoder.MEMORY_POLICY_LOW_RAM
                        }
                    } else {
                        inputStreamToBitmap(uri, limit) { _ ->
                            contentResolver.openInputStream(uri)
                        }
                    }
                }.onFailure {
                    Logger.i("decode uri to bitmap failed, $uri")
                }.getOrNull()
            }
        }
    }

    /**
     * streamSource is called once per pass because a decoded stream is consumed, and `use` closes
     * each stream. A null stream in the bounds pass leaves the bounds non-positive and triggers
     * the direct decode.
     */
    internal fun inputStreamToBitmap(
        uri: Uri,
        limit: Size?,
        streamSource: (Uri) -> InputStream?,
    ): Bitmap? {
        if (limit == null) {
            return streamSource(uri)?.use { BitmapFactory.decodeStream(it) }
        }
        // First pass: decode bounds only
        val bounds = BitmapFactory.Options()
        // Fills outWidth and outHeight without allocating pixels, and decodeStream returns null
        // here.
        bounds.inJustDecodeBounds = true
        streamSource(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        val ow = bounds.outWidth
        val oh = bounds.outHeight
        if (ow <= 0 || oh <= 0) {
            // Fallback: no bounds info, decode directly
            return streamSource(uri)?.use { BitmapFactory.decodeStream(it) }
        }
        // Second pass: decode with inSampleSize
        val inSampleSize = computeInSampleSize(Size(ow, oh), limit)
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = false
        // The result is the original divided by this power of two, so it may stay larger than the
        // limit, unlike the ImageDecoder path.
        options.inSampleSize = inSampleSize
        return streamSource(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }

    @JacocoExcludeGenerated
    private suspend fun networkUriToBitmap(uri: Uri, limit: Size?): Bitmap? {
        return withContext(MSDKDispatchers.IO) {
            runCatching {
                inputStreamToBitmap(uri, limit) { _ ->
                    URL(uri.toString()).openStream()
                }
            }.onFailure {
                Logger.i("failed to load $uri")
            }.getOrNull()
        }
    }

    override suspend fun toBitmap(uri: Uri, size: Size?): Bitmap? {
        // Only http and https count as network URLs, so content and file Uris go to the content
        // resolver.
        return if (URLUtil.isNetworkUrl(uri.toString())) {
            networkUriToBitmap(uri, size)
        } else {
            fileUriToBitmap(uri, size)
        }
    }
}
