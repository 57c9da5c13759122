/*
 * Turns image share content into a Uri that can be handed to other apps. File-based content keeps
 * its own Uri or path. Resource and byte content is decoded to a Bitmap, written to a file once
 * and remembered in cachedFilePath, so later calls reuse that file. getImageUri is the only public
 * entry: it calls getImageFilePath, which calls decodeBitmap, and for resources
 * decodeBitmapFromResource runs on the IO dispatcher. All of these suspend, so callers must invoke
 * them from a coroutine.
 */
package com.ixtefen.sdk.android.share.exts

import android.graphics.Bitmap
import android.net.Uri
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.decodeBitmap
import com.ixtefen.sdk.android.exts.fallbackFileExtension
import com.ixtefen.sdk.android.exts.toBimap
import com.ixtefen.sdk.android.share.model.CacheableShareContent
import com.ixtefen.sdk.android.share.model.ShareImageBytesContent
import com.ixtefen.sdk.android.share.model.ShareImageContent
import com.ixtefen.sdk.android.share.model.ShareImageFileContent
import com.ixtefen.sdk.android.share.model.ShareImageResourceContent
import com.ixtefen.sdk.android.utils.FileUtils
import kotlinx.coroutines.withContext

/**
 * Decodes a bitmap from the given share content.
 *
 * @receiver The share content containing image data
 * @return The decoded bitmap, or null if decoding fails or content is neither resource nor bytes based
 */
private suspend fun CacheableShareContent.decodeBitmap(): Bitmap? {
    // Only resource and byte variants are decoded. Any other CacheableShareContent subtype yields
    // null, which getImageFilePath turns into a null path.
    return when (this) {
        is ShareImageResourceContent -> decodeBitmapFromResource()
        is ShareImageBytesContent -> imageData.toBimap()
        else -> null
    }
}

/**
 * Decodes a bitmap from resource IDs.
 *
 * @receiver The share content containing resource IDs
 * @return The decoded bitmap, or null if decoding fails
 */
private suspend fun ShareImageResourceContent.decodeBitmapFromResource(): Bitmap? {
    // Resource decoding is moved onto the IO dispatcher, while byte decoding through toBimap is
    // not wrapped here.
    return withContext(MSDKDispatchers.IO) {
        MSDK.application.resources.decodeBitmap(imageRes)
    }
}

/**
 * Gets the image file path from the given share content, with filesystem caching support.
 *
 * The function will first check for an already cached file for [CacheableShareContent].
 * If not cached, it decodes the bitmap and saves it to a file for future reuse.
 *
 * @receiver The share content containing the image
 * @param fileName The file name to validate the extension of alias file
 * @return The absolute path to the image file, or null if operation failed
 */
private suspend fun ShareImageContent.getImageFilePath(fileName: String): String? {
    // Check if content is valid
    if (isInvalid()) return null
    // Validate alias file name
    if (fileName.isEmpty()) return null

    // ShareImageFileContent is checked first, so its filePath is returned without decoding,
    // without using fileName's extension and without touching the cache.
    return when (this) {
        // Direct file reference - use the file path as-is
        is ShareImageFileContent -> filePath

        // Cacheable content - check cache or save new bitmap
        is CacheableShareContent -> {
            // Return cached file if available
            cachedFilePath?.let { filePath -> return filePath }

            // Cache miss - decode bitmap and save to file
            val bitmap = decodeBitmap() ?: return null

            // The try/finally frees the decoded bitmap whether saving succeeds or throws. On a
            // throw cachedFilePath stays unchanged, so the next call decodes again.
            try {
                // Takes the extension from fileName, with "png" supplied by the fallback lambda
                // when none is found.
                val extension = fileName.fallbackFileExtension { "png" }
                // The saved path becomes both the cached value and the function's result. A null
                // result leaves the cache empty, so a later call tries the save again.
                FileUtils.saveBitmapToFileAsync(bitmap, extension).also { filePath ->
                    // Cache the file path for future use
                    cachedFilePath = filePath
                }
            } finally {
                // IMPORTANT: Only recycle bitmaps we created from resources/bytes
                // Never recycle user-provided bitmaps
                if (!bitmap.isRecycled) {
                    bitmap.recycle()
                }
            }
        }

        // Not supported
        else -> null
    }
}

/**
 * Gets the shareable URI for the image content.
 *
 * @receiver The share content containing the image
 * @param fileName The file name to validate the extension of alias file
 * @return The URI for sharing, or null if operation failed
 */
suspend fun ShareImageContent.getImageUri(fileName: String): Uri? {
    // A file content with a ready fileUri skips path resolution entirely, even before the
    // isInvalid and fileName checks. Without a fileUri it falls through to its filePath.
    if (this is ShareImageFileContent) {
        fileUri?.let { return it }
    }
    // A null path from any failure above is passed straight to getSharedFileUri, whose handling of
    // null decides the final result.
    val filePath = getImageFilePath(fileName)
    return FileUtils.getSharedFileUri(filePath)
}
