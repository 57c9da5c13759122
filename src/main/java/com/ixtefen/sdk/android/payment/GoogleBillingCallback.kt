/*
 * Receives Google Play purchase updates and hands each to the handler for its response code.
 */
package com.ixtefen.sdk.android.payment

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

/**
 * Implementers supply the four handlers, and the default onPurchasesUpdated picks one of them.
 */
internal interface GoogleBillingCallback : PurchasesUpdatedListener {
    fun onPaymentComplete(purchases: List<Purchase>?)

    fun onUserCanceled(purchases: List<Purchase>?)

    fun onItemAlreadyOwned(purchases: List<Purchase>?)

    fun onUnknownError(billingResult: BillingResult, purchases: List<Purchase>?)

    /**
     * Response codes other than OK, USER_CANCELED and ITEM_ALREADY_OWNED go to onUnknownError
     * together with the full BillingResult, so the code and debug message are kept. The purchases
     * list is passed through as given and may be null.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        when (billingResult.responseCode) {
            BillingResponseCode.OK -> onPaymentComplete(purchases)
            BillingResponseCode.USER_CANCELED -> onUserCanceled(purchases)
            BillingResponseCode.ITEM_ALREADY_OWNED -> onItemAlreadyOwned(purchases)
            else -> onUnknownError(billingResult, purchases)
        }
    }
}
