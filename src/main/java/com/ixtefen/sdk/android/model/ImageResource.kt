/*
 * An image given as a resource id or as encoded bytes; the id wins when it is set.
 */
package com.ixtefen.sdk.android.model

open class ImageResource(val imageRes: Int = 0, val imageData: ByteArray? = null)
