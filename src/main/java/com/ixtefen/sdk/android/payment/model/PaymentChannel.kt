/*
 * A payment channel with its denominations.
 */
package com.ixtefen.sdk.android.payment.model

import com.google.gson.annotations.SerializedName

data class PaymentChannel(
    @SerializedName("items") val items: List<Denomination> = emptyList(),
    @SerializedName("channel_id") val channelId: String = "",
    @SerializedName("name") val name: String = "",
)

/**
 * Whether the channels' prices were localized with the store's: NOT_SPECIFIED when not asked for.
 */
enum class LocalizeResult { NOT_SPECIFIED, SUCCESS, FAILED }

data class PaymentChannelInfo(
    val params: PaymentInfoRequestParams,
    val channels: List<PaymentChannel>,
    val localizeResult: LocalizeResult,
)
