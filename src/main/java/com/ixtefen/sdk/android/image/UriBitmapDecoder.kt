/*
 * Turns the content behind a Uri (an image, or a video's thumbnail) into a bitmap of about the
 * given size.
 */
package com.ixtefen.sdk.android.image

import android.graphics.Bitmap
import android.net.Uri
import android.util.Size

internal interface UriBitmapDecoder {
    suspend fun toBitmap(uri: Uri, size: Size?): Bitmap?
}
