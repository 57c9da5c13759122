/*
 * Files the SDK hands to other apps (shared images and videos): written to its cache folder and
 * offered through its FileProvider.
 */
package com.ixtefen.sdk.android.utils

import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.getMSDKCacheDir
import kotlinx.coroutines.withContext
import java.io.File

object FileUtils {
    private val sharedDir: File
        get() = File(MSDK.application.getMSDKCacheDir(), "shared").apply { mkdirs() }

    /** Writes [bitmap] as PNG (JPEG for a .jpg/.jpeg name); the file's path, or null on failure. */
    suspend fun saveBitmapToFileAsync(bitmap: Bitmap, fileName: String): String? = withContext(MSDKDispatchers.IO) {
        runCatching {
            val file = File(sharedDir, fileName)
            val format = if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
            file.outputStream().use { bitmap.compress(format, 100, it) }
            file.absolutePath
        }.getOrNull()
    }

    /** Copies the raw resource [rawRes] to a file; its path, or null on failure. */
    suspend fun saveRawToFileAsync(rawRes: Int, fileName: String): String? = withContext(MSDKDispatchers.IO) {
        runCatching {
            val file = File(sharedDir, fileName)
            MSDK.application.resources.openRawResource(rawRes).use { input -> file.outputStream().use { input.copyTo(it) } }
            file.absolutePath
        }.getOrNull()
    }

    /** A content Uri other apps may read for the file at [path]; null when there is none. */
    fun getSharedFileUri(path: String?): Uri? {
        if (path.isNullOrEmpty()) return null
        return runCatching {
            FileProvider.getUriForFile(MSDK.application, "${MSDK.application.packageName}.msdk.fileprovider", File(path))
        }.getOrNull()
    }
}
