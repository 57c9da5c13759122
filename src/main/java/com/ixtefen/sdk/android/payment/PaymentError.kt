/*
 * Errors of the payment module. Codes 2xx are the module's own, 3xx the billing platform's.
 */
package com.ixtefen.sdk.android.payment

import com.ixtefen.sdk.android.model.MSDKError

object PaymentError {
    @JvmField val CONNECT_BILLING_SERVICE_FAILED = MSDKError(201, "Connect billing service failed")
    @JvmField val INVALID_ACCOUNT_IDENTIFIER = MSDKError(202, "Invalid account identifier")
    @JvmField val PAYMENT_NOT_ELIGIBLE = MSDKError(203, "Payment not eligible")
    @JvmField val PENDING_TRANSACTION = MSDKError(204, "Pending transaction")
    /**
     * PaymentFlow.initiate returns this, with the sku as cause message, when the product query
     * finds no product whose id equals the sku.
     */
    @JvmField val PRODUCT_NOT_FOUND = MSDKError(205, "Product not found")
    @JvmField val PRODUCT_SKU_NOT_FOUND = MSDKError(206, "Product SKU not found")
    @JvmField val SUBSCRIPTION_BINDING_FAILED = MSDKError(207, "Subscription binding failed")

    /**
     * Nested, so Java reaches these as PaymentError.Platform.NAME, apart from the module's own
     * codes.
     */
    object Platform {
        @JvmField val BILLING_PRODUCT_ACKNOWLEDGE_FAILED = MSDKError(301, "Billing product acknowledge failed")
        @JvmField val GOOGLE_BILLING_PENDING_TRANSACTION = MSDKError(302, "Google billing pending transaction")
        @JvmField val PAYMENT_CHANNEL_NOT_FOUND = MSDKError(303, "Payment channel not found")
        @JvmField val BILLING_PRODUCT_CONSUME_FAILED = MSDKError(304, "Billing product consume failed")
    }
}
