/*
 * Produces a bitmap preview for a video URI on the IO dispatcher. toBitmap first asks
 * ThumbnailUtils for a thumbnail from the URI's file path. When that path is missing, the call
 * throws or it returns null, toBitmap falls back to getVideoFrame, which reads a frame through
 * MediaMetadataRetriever. Failures in either step are logged and turned into null rather than
 * thrown.
 */
package com.ixtefen.sdk.android.image

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.provider.MediaStore
import android.util.Size
import com.ixtefen.sdk.android.BuildEnv
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.model.FileType
import com.ixtefen.sdk.android.utils.UriUtils
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

internal class VideoUriBitmapDecoder : UriBitmapDecoder {

    private suspend fun getVideoFrame(uri: Uri, size: Size): Bitmap? {
        return withContext(MSDKDispatchers.IO) {
            kotlin.runCatching {
                MediaMetadataRetriever().use { retriever ->
                    retriever.setDataSource(MSDK.application, uri)
                    if (BuildEnv.Version.isAndroid8Above) {
                        // Takes the first sync frame at or after 1000 microseconds, scaled to the
                        // target size.
                        return@use retriever.getScaledFrameAtTime(1000L, MediaMetadataRetriever.OPTION_NEXT_SYNC, size.width, size.height)
                    }else {
                        return@use retriever.getFrameAtTime();
                    }
                }
            }.apply { exceptionOrNull()?.let { Logger.i("decode video frame failed, $uri") } }.getOrNull()
        }
    }

    // Runs [block] and releases the retriever; it is only AutoCloseable from Android 10 on.
    @Throws(IOException::class)
    private fun MediaMetadataRetriever.use(block: (MediaMetadataRetriever) -> Bitmap?): Bitmap? {
        if (BuildEnv.Version.isAndroid10orAbove) {
            return (this as AutoCloseable).use { block(this) }
        }
        try {
            return block(this)
        } finally {
            // Runs whether or not block throws, so the retriever is released on older versions
            // too.
            release()
        }
    }

    override suspend fun toBitmap(uri: Uri, size: Size?): Bitmap? {
        // A null size falls back to 512 by 512, used by the newer thumbnail API and by the frame
        // fallback.
        val targetSize = size ?: Size(512, 512)
        return withContext(MSDKDispatchers.IO) {
            kotlin.runCatching {
                UriUtils.getFilePath(uri, FileType.VIDEO)?.let {
                    return@let if (BuildEnv.Version.isAndroid10orAbove) {
                        ThumbnailUtils.createVideoThumbnail(File(it), targetSize, null)
                    } else {
                        @Suppress("DEPRECATION")
                        ThumbnailUtils.createVideoThumbnail(it, MediaStore.Images.Thumbnails.MINI_KIND)
                    }
                }
            }.apply { exceptionOrNull()?.let { Logger.i("decode video thumbnail failed ${uri}") } }
                    .getOrNull()
                    ?: getVideoFrame(uri, targetSize)
        }
    }
}
