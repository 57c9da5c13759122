/*
 * Mirrors the image helpers for video. getVideoUri returns a file content's own Uri when present;
 * otherwise it resolves a file path and converts it with FileUtils.getSharedFileUri.
 * Resource-backed video is copied to a file with FileUtils.saveRawToFileAsync, and the path is
 * kept in cachedFilePath, so the copy happens once per content object. There is no decoding step,
 * so nothing has to be freed after saving.
 */
package com.ixtefen.sdk.android.share.exts

import android.net.Uri
import com.ixtefen.sdk.android.exts.fallbackFileExtension
import com.ixtefen.sdk.android.share.model.ShareVideoContent
import com.ixtefen.sdk.android.share.model.ShareVideoFileContent
import com.ixtefen.sdk.android.share.model.ShareVideoResourceContent
import com.ixtefen.sdk.android.utils.FileUtils

/**
 * Gets the file path for the given share video content, with filesystem caching support.
 *
 * The function will first check for an already cached file for [ShareVideoResourceContent].
 * If not cached, it saves the raw video data to a file for future reuse.
 *
 * @receiver The share video content containing the video
 * @param fileName The file name to validate the extension of alias file
 * @return The absolute path to the video file, or null if operation failed
 */
private suspend fun ShareVideoContent.getVideoFilePath(fileName: String): String? {
    // Check if content is valid
    if (isInvalid()) return null
    // Validate alias file name
    if (fileName.isEmpty()) return null

    // File content returns its filePath as-is. Only ShareVideoResourceContent is written out and
    // cached, and any other subtype yields null.
    return when (this) {
        // Direct file reference - use the file path as-is
        is ShareVideoFileContent -> filePath

        // Raw content - check cache or save new file
        is ShareVideoResourceContent -> {
            // The extension comes from fileName with "mp4" as the fallback. Because it is only
            // used when saving, a cached file keeps the extension chosen on the first call
            // whatever fileName later calls pass.
            val extension = fileName.fallbackFileExtension { "mp4" }

            // Return cached file if available
            cachedFilePath?.let { filePath -> return filePath }

            // No cache - save raw resource to file
            FileUtils.saveRawToFileAsync(this.videoRes, extension)
                .also { filePath ->
                    // Cache the file path for future use
                    cachedFilePath = filePath
                }
        }

        // Not supported
        else -> null
    }
}


/**
 * Gets the shareable URI for the video content.
 *
 * @receiver The share content containing the video
 * @param fileName The file name to validate the extension of alias file
 * @return The URI for sharing, or null if operation failed
 */
suspend fun ShareVideoContent.getVideoUri(fileName: String): Uri? {
    // This is the same shortcut as for images: a ready fileUri is returned without checking
    // isInvalid or fileName.
    if (this is ShareVideoFileContent) {
        fileUri?.let { return it }
    }
    // A null from invalid content, an empty fileName or a failed copy is forwarded to
    // getSharedFileUri unchanged.
    val filePath = getVideoFilePath(fileName)
    return FileUtils.getSharedFileUri(filePath)
}
