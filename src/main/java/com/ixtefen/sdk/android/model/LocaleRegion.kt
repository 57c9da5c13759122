/*
 * Region code constants, plus helpers that compare regions ignoring case and fill an empty region
 * from the device locale.
 */
package com.ixtefen.sdk.android.model

import com.ixtefen.sdk.android.utils.LocaleUtils

object LocaleRegion {
    const val BR = "br"

    const val CN = "cn"

    const val KR = "kr"

    const val US = "us"

    const val VN = "vn"

    fun String.isRegion(
        vararg regions: String,
    ) = regions.any {
        equals(it, ignoreCase = true)
    }

    fun String.normalizedRegion(): String = ifEmpty {
        LocaleUtils.locale.country
    }
}
