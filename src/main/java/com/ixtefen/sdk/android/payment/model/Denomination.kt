/*
 * One purchasable denomination of a payment channel, as the payment server lists it. Prices are
 * replaced with the store's localized ones when price localization is asked for.
 */
package com.ixtefen.sdk.android.payment.model

import com.google.gson.annotations.SerializedName

data class Denomination(
    @SerializedName("item_id") val itemId: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("app_point_amount") val appPoints: Int = 0,
    @SerializedName("icon") val iconUrl: String = "",
    @SerializedName("price") val price: String = "",
    @SerializedName("promo_point_amount") val promoPoints: Int = 0,
    @SerializedName("one_time_promo_point_amount") val oneTimePromoPoints: Int = 0,
    @SerializedName("rebate_card_id") val rebateCardId: Long = 0,
    @SerializedName("app_item_id") val appItemId: String = "",
    @SerializedName("point_name") val pointName: String = "",
    @SerializedName("subscription") val subscription: Int = 0,
    @SerializedName("price_code") val priceCode: String = "",
    @SerializedName("event_id") val eventId: Int = 0,
    @SerializedName("micro_price") val microPrice: Long = 0,
    @SerializedName("original_micro_price") val originalMicroPrice: Long = 0,
    @SerializedName("currency_code") val currencyCode: String = "",
    @SerializedName("price_amount_micros") val priceAmountMicros: Long = 0,
) {
    fun isSubscription(): Boolean = subscription == 1

    /** In promotion when the denomination gives bonus points. */
    fun isPromo(): Boolean = promoPoints > 0
}
