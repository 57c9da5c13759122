/*
 * Both helpers look up the channel whose channelId equals the configured payment platform id as
 * text, and they take only the first match.
 */
package com.ixtefen.sdk.android.payment.ext

import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.payment.PaymentError
import com.ixtefen.sdk.android.payment.model.PaymentChannel
import com.ixtefen.sdk.android.utils.MetaDataProvider

/**
 * Removes rebate items from native payment channel
 */
internal fun List<PaymentChannel>.filterOutRebateItems(): List<PaymentChannel> {
    val channel = firstOrNull { it.channelId == MetaDataProvider.paymentPlatformId.toString() }
    if (channel != null) {
        // Only items whose rebateCardId is 0 are kept, so any nonzero id drops the item. Every
        // channel other than the matched one is discarded.
        val updatedItems = channel.items.filter { it.rebateCardId == 0L }
        return listOf(channel.copy(updatedItems))
    }
    // When no channel matches, the result is an empty list rather than an error, unlike
    // pickPaymentChannelByPlatformId.
    return emptyList()
}

/**
 * Selects the payment channel with the expected platform id amongst a
 * list of channels
 */
internal fun List<PaymentChannel>.pickPaymentChannelByPlatformId(): Result<PaymentChannel> {
    val channel = firstOrNull { it.channelId == MetaDataProvider.paymentPlatformId.toString() }
    return if (channel != null) {
        Result.Success(channel)
    } else {
        // A missing channel becomes a PAYMENT_CHANNEL_NOT_FOUND failure instead of a null.
        Result.Failure(PaymentError.Platform.PAYMENT_CHANNEL_NOT_FOUND)
    }
}
