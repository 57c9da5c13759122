/*
 * Reads the SDK's settings from the application's <meta-data> in the manifest. Kotlin callers use
 * either the property or the getter form.
 */
package com.ixtefen.sdk.android.utils

object MetaDataProvider {
    const val KEY_APP_ID = "com.ixtefen.sdk.android.AppId"
    const val KEY_APP_KEY = "com.ixtefen.sdk.android.AppKey"
    const val KEY_CHANNEL_SOURCE = "com.ixtefen.sdk.android.ChannelSource"
    const val KEY_LINE_CHANNEL_ID = "com.ixtefen.sdk.android.LineChannelId"
    const val KEY_PAYMENT_PLATFORM_ID = "com.ixtefen.sdk.android.PaymentPlatformId"

    // Numbers in <meta-data> values come back as Integer, so each value is read as text
    private fun read(key: String): String = PackageManagerUtils.metaDataBundle.get(key)?.toString().orEmpty()

    fun getAppId(): String = read(KEY_APP_ID)
    val appId: String @JvmName("appId") get() = getAppId()
    val appIdInt: Int get() = getAppId().toIntOrNull() ?: 0

    fun getAppKey(): String = read(KEY_APP_KEY)
    val appKey: String @JvmName("appKey") get() = getAppKey()

    fun getChannelSource(): Int = read(KEY_CHANNEL_SOURCE).toIntOrNull() ?: 0
    val channelSource: Int @JvmName("channelSource") get() = getChannelSource()

    val lineChannelId: String get() = read(KEY_LINE_CHANNEL_ID)
    val paymentPlatformId: Int get() = read(KEY_PAYMENT_PLATFORM_ID).toIntOrNull() ?: 0
}
