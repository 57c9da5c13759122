/*
 * Base for payment responses: adds the result code on top of HandleErrorResponse and treats only 0
 * as success.
 */
package com.ixtefen.sdk.android.payment.api.response

import com.ixtefen.sdk.android.login.model.HandleErrorResponse
import com.ixtefen.sdk.android.model.LegacyResponseCode
import com.google.gson.annotations.SerializedName

internal open class PaymentBaseResponse : HandleErrorResponse() {
    @LegacyResponseCode
    @SerializedName("result")
    val code: Int = -1000

    val isSuccess: Boolean
        get() = code == 0
}
