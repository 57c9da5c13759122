/*
 * A text file the SDK appends to from a background thread (the log files). Kept as plain text.
 */
package com.ixtefen.sdk.android.security

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class TextFile internal constructor(private val file: File, private val append: Boolean) {
    fun exists(): Boolean = file.exists()

    /** Appends [text] (replaces the content when the file is not an appending one or [force] is set). */
    suspend fun writeTextAsync(text: String, force: Boolean = false) = withContext(Dispatchers.IO) {
        file.parentFile?.mkdirs()
        if (append && !force) file.appendText(text) else file.writeText(text)
    }
}

object TextFileFactory {
    fun createTextFile(file: File, append: Boolean): TextFile = TextFile(file, append)
}
