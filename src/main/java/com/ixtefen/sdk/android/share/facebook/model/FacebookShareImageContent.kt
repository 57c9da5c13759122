/*
 * Collects image files into one Facebook share. The Builder adds images across calls and build
 * takes a snapshot of them. The content is invalid when it has no images or any one image is
 * invalid.
 */
package com.ixtefen.sdk.android.share.facebook.model

import com.ixtefen.sdk.android.share.model.ShareContent
import com.ixtefen.sdk.android.share.model.ShareImageFileContent

/** Images shared to Facebook together. */
class FacebookShareImageContent private constructor(val images: List<ShareImageFileContent>) : ShareContent() {
    override fun isInvalid() = images.isEmpty() || images.any { it.isInvalid() }

    class Builder {
        private val images = mutableListOf<ShareImageFileContent>()
        /**
         * Each call adds to the images already given rather than replacing them.
         */
        fun images(vararg images: ShareImageFileContent) = apply { this.images += images }
        /**
         * toList copies the images, so later Builder calls do not change content that was already
         * built.
         */
        fun build() = FacebookShareImageContent(images.toList())
    }
}
