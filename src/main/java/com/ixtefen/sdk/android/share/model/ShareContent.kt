/*
 * What can be shared: text with a link, an image and a video, each from a file, a resource or bytes.
 * Resource and byte content is written to a file once for sharing (CacheableShareContent).
 */
package com.ixtefen.sdk.android.share.model

import android.net.Uri
import java.io.File

abstract class ShareContent {
    /** Content that cannot be shared: no text, a missing file, no resource or no bytes. */
    abstract fun isInvalid(): Boolean
}

interface CacheableShareContent {
    var cachedFilePath: String?
}

class ShareTextContent private constructor(val content: String, val link: String, val hashtags: String) : ShareContent() {
    override fun isInvalid() = content.isBlank() && link.isBlank()

    /** The text as one message: content, hashtags and link, each on its own line. */
    val text: String
        get() = listOf(content, hashtags, link).filter { it.isNotBlank() }.joinToString("\n")

    class Builder {
        private var content = ""
        private var link = ""
        private var hashtags = ""
        fun content(content: String?) = apply { this.content = content.orEmpty() }
        fun link(link: String?) = apply { this.link = link.orEmpty() }
        fun hashtags(hashtags: String?) = apply { this.hashtags = hashtags.orEmpty() }
        fun build() = ShareTextContent(content, link, hashtags)
    }
}

sealed class ShareImageContent : ShareContent()

class ShareImageFileContent @JvmOverloads constructor(val filePath: String?, val fileUri: Uri? = null) : ShareImageContent() {
    constructor(fileUri: Uri) : this(null, fileUri)

    override fun isInvalid() = fileUri == null && (filePath.isNullOrEmpty() || !File(filePath).isFile)
}

class ShareImageResourceContent(val imageRes: Int) : ShareImageContent(), CacheableShareContent {
    override var cachedFilePath: String? = null
    override fun isInvalid() = imageRes == 0
}

class ShareImageBytesContent(val imageData: ByteArray) : ShareImageContent(), CacheableShareContent {
    override var cachedFilePath: String? = null
    override fun isInvalid() = imageData.isEmpty()
}

sealed class ShareVideoContent : ShareContent()

class ShareVideoFileContent(val filePath: String?, val fileUri: Uri? = null) : ShareVideoContent() {
    constructor(fileUri: Uri) : this(null, fileUri)

    override fun isInvalid() = fileUri == null && (filePath.isNullOrEmpty() || !File(filePath).isFile)
}

class ShareVideoResourceContent(val videoRes: Int) : ShareVideoContent(), CacheableShareContent {
    override var cachedFilePath: String? = null
    override fun isInvalid() = videoRes == 0
}

/** A game request or invite to friends. */
class GameRequestParams private constructor(val title: String?, val message: String?, val objectId: String?) {
    class Builder {
        private var title: String? = null
        private var message: String? = null
        private var objectId: String? = null
        fun title(title: String?) = apply { this.title = title }
        fun message(message: String?) = apply { this.message = message }
        fun objectId(objectId: String?) = apply { this.objectId = objectId }
        fun build() = GameRequestParams(title, message, objectId)
    }
}
