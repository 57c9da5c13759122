/*
 * Gson model for priced app items.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.google.gson.annotations.SerializedName

/**
 * Open, so reply types can extend it and inherit app_items, which stays empty when the reply lacks
 * it.
 */
internal open class PricingResponse {
    @SerializedName("app_items")
    val appItems: List<PaymentAppItem> = emptyList()

    /**
     * One priced item; every field defaults to an empty string when missing, and AppItem copies
     * them one to one.
     */
    class PaymentAppItem {
        @SerializedName("app_item_id")
        val appItemId: String = ""

        @SerializedName("name")
        val name: String = ""

        @SerializedName("icon")
        val iconUrl: String = ""

        @SerializedName("price")
        val price: String = ""

        @SerializedName("currency_code")
        val currencyCode: String = ""
    }
}
