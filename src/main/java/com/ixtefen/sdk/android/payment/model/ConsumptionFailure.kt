/*
 * Pairs a product id with the error that stopped its consumption, and compares instances by value
 * on both fields.
 */
package com.ixtefen.sdk.android.payment.model

import java.util.Objects
import com.ixtefen.sdk.android.model.MSDKError

class ConsumptionFailure(
    val productId: String,
    val error: MSDKError
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConsumptionFailure) return false
        if (productId != other.productId) return false
        return error == other.error
    }

    /**
     * The hash is built from the same two fields that equals compares, and from nothing else.
     */
    override fun hashCode(): Int = Objects.hash(productId, error)
}
