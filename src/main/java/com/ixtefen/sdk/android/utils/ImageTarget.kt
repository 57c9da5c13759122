/*
 * What LoadImageJob shows in an ImageView: the image's Uri, a placeholder until it is loaded, and
 * its shape (circular or with rounded corners).
 */
package com.ixtefen.sdk.android.utils

import android.graphics.drawable.Drawable
import android.net.Uri

data class ImageTarget(
    val uri: Uri?,
    val placeHolder: Drawable? = null,
    val isCircular: Boolean = false,
    val cornerRadius: Float = 0f,
)
