/*
 * Gson model for a list of app items with an optional error string and no result code.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import com.ixtefen.sdk.android.login.api.TokenErrorTypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

@JacocoExcludeGenerated
internal class AppItemResponse {
    /**
     * Decoded through TokenErrorTypeAdapter instead of Gson's default string handling.
     */
    @SerializedName("error")
    @JsonAdapter(TokenErrorTypeAdapter::class)
    var error: String? = null

    @SerializedName("app_items")
    var data: List<PricingResponse.PaymentAppItem> = listOf()
}
