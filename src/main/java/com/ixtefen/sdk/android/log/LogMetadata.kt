/*
 * Data attached to reported events; LoginMetadata describes the signed-in user.
 */
package com.ixtefen.sdk.android.log

interface LogMetadata

data class LoginMetadata(
    val openId: String?,
    val loginPlatformType: Int?,
    val loginPlatformAppInstalled: Boolean,
) : LogMetadata
