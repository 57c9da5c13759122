/*
 * Gson model for a payment eligibility check: a flag with its reason, plus single, total and
 * remaining limits in local currency.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import com.google.gson.annotations.SerializedName

@JacocoExcludeGenerated
internal class PaymentEligibilityResponse : PaymentBaseResponse() {

    @SerializedName("eligibility_reason")
    var reason: String = ""

    @SerializedName("eligibility")
    var eligible: Boolean = false

    @SerializedName("single_limit_amount_in_local_currency")
    var singleLimitAmountInLocalCurrency: Double = 0.0

    /**
     * The property drops Local from its name but still reads the total_limit_in_local_currency
     * key.
     */
    @SerializedName("total_limit_in_local_currency")
    var totalLimitInCurrency: Double = 0.0

    @SerializedName("remaining_amount_in_local_currency")
    var remainingAmountInLocalCurrency: Double = 0.0

}
