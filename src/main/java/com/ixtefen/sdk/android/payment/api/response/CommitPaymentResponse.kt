/*
 * Gson model for a committed payment, adding item, transaction and rebate details on top of the
 * inherited result code and isSuccess check.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.ixtefen.sdk.android.annotation.JacocoExcludeGenerated
import com.google.gson.annotations.SerializedName

@JacocoExcludeGenerated
internal class CommitPaymentResponse : PaymentBaseResponse() {

    @SerializedName("item_name")
    val itemName: String = ""

    @SerializedName("item_icon")
    val itemIconUrl: String = ""

    @SerializedName("txn_id")
    val commitTxnId: String = ""

    /**
     * Private setters mean that, outside this class, only Gson's reflection assigns these fields
     * and other code just reads them. A missing key keeps the false or zero default.
     */
    @SerializedName("is_free_item")
    var isFree: Boolean = false
        private set

    @SerializedName("rebate_card_id")
    var rebateCardId: Long = 0
        private set

    @SerializedName("remaining_days")
    var remainingDays: Int = 0
        private set

    @SerializedName("app_point_amount")
    var appPointAmount: Int = 0
        private set

}
