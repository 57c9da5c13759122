/*
 * Event and item information from the payment server: app items, event pricing, "Less is More"
 * events, event initialization, rebate options and redemptions.
 */
package com.ixtefen.sdk.android.payment.model

import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.payment.api.response.EventInitResponse
import com.ixtefen.sdk.android.payment.api.response.EventPricingResponse
import com.ixtefen.sdk.android.payment.api.response.LessIsMoreEventsResponse
import com.ixtefen.sdk.android.payment.api.response.LessIsMoreEventsResponse.Event.ExtraInfo.Companion.toJsonString
import com.ixtefen.sdk.android.payment.api.response.PricingResponse

/**
 * Public copy of a priced app item; the internal constructor maps a PricingResponse item field by
 * field, so callers never see the Gson type.
 */
data class AppItem(val appItemId: String, val name: String, val iconUrl: String, val price: String, val currencyCode: String) {
    internal constructor(item: PricingResponse.PaymentAppItem) : this(item.appItemId, item.name, item.iconUrl, item.price, item.currencyCode)
}

/**
 * Built only inside the module, from one pricing-reply event, with each value read once at
 * construction.
 */
class PricingEvent internal constructor(event: EventPricingResponse.Event) {
    val id: Int = event.id
    val type: String = event.type
    val startTime: Long = event.startTime
    val endTime: Long = event.endTime
    /**
     * Keeps the same IntArray as the reply event, so a change through either one shows in both.
     */
    val items: IntArray = event.items
    val totalTimes: Int = event.totalTimes
    val status: Int = event.status
    val availableTimes: Int = event.availableTimes
}

/**
 * Groups a list of pricing events with a list of app items for a single callback.
 */
data class PricingEventInfo(val events: List<PricingEvent>, val appItems: List<AppItem>)

data class LessIsMoreEvent(val id: Long, val type: String, val startTime: Long, val endTime: Long, val region: String, val configs: List<Config>) {
    /** One item of the event: its price and extra info as a JSON string. */
    data class Config(val itemId: Long, val rebateId: Long, val price: Double, val extraInfo: String)

    /**
     * Flattens each reply config into Config and turns its extra info into a JSON string with
     * toJsonString; an empty config list gives empty configs.
     */
    internal constructor(event: LessIsMoreEventsResponse.Event) : this(
        event.id, event.type, event.startTime, event.endTime, event.region,
        event.config.map { Config(it.itemId, it.rebateId, it.price, it.extraInfo.toJsonString()) },
    )
}

/**
 * Exposes only the event transaction id of the init reply.
 */
class EventInitResult internal constructor(response: EventInitResponse) {
    val eventTransactionId: String = response.eventTransactionId
}

/**
 * Gson defaults: ids and the rebate card are 0, and the strings are empty when a field is missing.
 */
data class RebateOptionItem(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("item_id") val itemId: String = "",
    @SerializedName("rebate_card_id") val rebateCardId: Long = 0,
)

/**
 * Redemption outcome; missing fields read as 0, which is also what RedeemResponse's default redeem
 * holds.
 */
data class RedeemInfo(
    @SerializedName("rebate_card_id") val rebateCardId: Long = 0,
    @SerializedName("redeemed_count") val redeemedCount: Int = 0,
    @SerializedName("app_point_amount") val appPointAmount: Int = 0,
)
