/*
 * Facts about a content or file Uri: its MIME type and, for a file Uri or a media item, its path.
 */
package com.ixtefen.sdk.android.utils

import android.content.ContentResolver
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.model.FileType
import kotlinx.coroutines.withContext

object UriUtils {
    /** The type the content resolver reports, else the one the file extension names; null when neither is known. */
    suspend fun getMimeType(uri: Uri?, fileType: FileType): String? = withContext(MSDKDispatchers.IO) {
        uri ?: return@withContext null
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) MSDK.application.contentResolver.getType(uri)
        else MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))
    }

    fun getFilePath(uri: Uri, fileType: FileType): String? = when (uri.scheme) {
        ContentResolver.SCHEME_FILE, null -> uri.path
        ContentResolver.SCHEME_CONTENT -> runCatching {
            val column = if (fileType == FileType.VIDEO) MediaStore.Video.Media.DATA else MediaStore.Images.Media.DATA
            MSDK.application.contentResolver.query(uri, arrayOf(column), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull()
        else -> null
    }
}
