/*
 * Stand-in for the Facebook SDK's share content (a social service, not rebuilt): a link with its quote
 * and hashtag, and photos, as holders built by their builders.
 */
package com.facebook.share.model

import android.net.Uri

/**
 * This is empty here, while the Facebook SDK's ShareContent holds the content URL and hashtag for
 * every content type; in this stub only ShareLinkContent carries them.
 */
abstract class ShareContent

class ShareHashtag private constructor(val hashtag: String?) {
    class Builder {
        private var hashtag: String? = null
        fun setHashtag(hashtag: String?) = apply { this.hashtag = hashtag }
        fun build() = ShareHashtag(hashtag)
    }
}

class ShareLinkContent private constructor(val contentUrl: Uri?, val quote: String?, val shareHashtag: ShareHashtag?) : ShareContent() {
    class Builder {
        private var contentUrl: Uri? = null
        private var quote: String? = null
        private var shareHashtag: ShareHashtag? = null
        fun setContentUrl(contentUrl: Uri?) = apply { this.contentUrl = contentUrl }
        fun setQuote(quote: String?) = apply { this.quote = quote }
        fun setShareHashtag(shareHashtag: ShareHashtag?) = apply { this.shareHashtag = shareHashtag }
        fun build() = ShareLinkContent(contentUrl, quote, shareHashtag)
    }
}

class SharePhoto private constructor(val imageUrl: Uri?) {
    class Builder {
        private var imageUrl: Uri? = null
        fun setImageUrl(imageUrl: Uri?) = apply { this.imageUrl = imageUrl }
        fun build() = SharePhoto(imageUrl)
    }
}

class SharePhotoContent private constructor(val photos: List<SharePhoto>) : ShareContent() {
    class Builder {
        private val photos = mutableListOf<SharePhoto>()
        fun addPhotos(photos: Collection<SharePhoto>) = apply { this.photos += photos }
        fun build() = SharePhotoContent(photos.toList())
    }
}
