/*
 * Runs each billing operation against a shared, lazily opened billing service connection and turns
 * the raw billing responses into Result values. Every public call goes through
 * connectBillingClient, which waits for a connected client, runs the given block on it and returns
 * a connection failure unchanged. Single queries treat empty lists as failures, and the combining
 * methods then fall back or substitute empty lists. The listener given at construction is handed
 * to that connection to receive purchase updates, and close shuts it down.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.model.Product

internal class GoogleBillingAPI(listener: PurchasesUpdatedListener) {

    /**
     * The connection is created on the first action or close call, and every later call reuses it.
     */
    private val connection by lazy {
        BillingServiceConnection.create(listener)
    }

    private suspend fun <R> connectBillingClient(
        message: String = "",
        action: suspend GoogleBillingClientAPI.() -> Result<R>,
    ): Result<R> {
        // A failed connection is returned as is, without logging
        val result = when (val connected = connection.awaitConnectedBillingClient()) {
            is Result.Success -> connected.data.action()
            is Result.Failure -> return connected
        }
        // Only actions that reached a connected client are logged; connection failures returned
        // early above skip this line.
        Logger.i("performing billing service action $message, with result $result")
        return result
    }

    fun close() {
        connection.close()
    }

    suspend fun acknowledge(purchase: Purchase): Result<String> = connectBillingClient("ack") {
        val billingResult = acknowledge(purchase)
        // Only the billing result's success check decides the outcome; a success maps to the
        // shared Result.SUCCESS value.
        if (billingResult.isSuccess()) {
            Result.SUCCESS
        } else {
            Result.Failure(PaymentError.Platform.BILLING_PRODUCT_ACKNOWLEDGE_FAILED)
        }
    }

    suspend fun consume(purchase: Purchase): Result<String> = connectBillingClient("consume") {
        val result = consume(purchase)
        if (result.billingResult.isSuccess()) {
            Result.SUCCESS
        } else {
            Result.Failure(PaymentError.Platform.BILLING_PRODUCT_CONSUME_FAILED)
        }
    }

    suspend fun getCountryCode(): Result<String> = connectBillingClient {
        val (billingResult, getCountryCode) = getCountryCode()
        // Success needs both response code 0 and a non-null country config, and an empty country
        // code is still reported as a failure.
        if (billingResult.responseCode == 0 && getCountryCode != null) {
            if (getCountryCode.countryCode.isEmpty()) {
                Result.Failure(CommonError.UNKNOWN_ERROR.withCauseMessage("country code is empty"))
            } else {
                Result.Success(getCountryCode.countryCode)
            }
        } else {
            Result.Failure(CommonError.UNKNOWN_ERROR.withCauseMessage(billingResult.getErrorString()))
        }
    }

    suspend fun launchBillingFlow(
        activity: Activity,
        accountId: String,
        product: Product,
        serverId: Long,
        roleId: Long,
        isOfferPersonalized: Boolean,
    ): Result<String> = connectBillingClient("launchBillingFlow") {
        launchBillingFlow(
            activity,
            accountId,
            product,
            serverId,
            roleId,
            isOfferPersonalized,
        )
    }

    suspend fun queryAllPurchases(filterAcknowledgePurchases: Boolean = true): Result<Map<String, List<Purchase>>> =
        connectBillingClient("queryAllPurchases") {
            // Any in-app query failure, including an empty purchase list, becomes an empty list
            // here, and in-app purchases are never filtered by acknowledgement.
            val inAppPurchases =
                (queryPurchasesByType("inapp") as? Result.Success)?.data ?: listOf()

            // When subscriptions are unsupported or the query fails, the "subs" entry is an empty
            // list.
            val subsPurchases = if (isFeatureSupported("subscriptions")) {
                when (val subsResult = queryPurchasesByType("subs")) {
                    is Result.Success ->
                        if (filterAcknowledgePurchases) subsResult.data.filterNot { it.isAcknowledged } else subsResult.data
                    is Result.Failure -> listOf()
                }
            } else listOf()

            // Once connected, this always succeeds, with both keys present even when their lists
            // are empty.
            Result.Success(
                mapOf(
                    "inapp" to inAppPurchases,
                    "subs" to subsPurchases,
                )
            )
        }

    suspend fun queryProductDetails(productIds: List<String>): Result<List<Product>> {
        val queriedInApp = queryProductDetailsWithType("inapp", productIds)
        // For example, ids that exist only as subscriptions make the in-app query fail with an
        // empty list, so the subs query runs. If both fail, the subs failure is returned. If any
        // in-app product is found, subscriptions are never queried.
        return if (queriedInApp is Result.Failure)
            queryProductDetailsWithType("subs", productIds)
        else queriedInApp
    }

    suspend fun queryProductDetailsWithType(skuType: String, productIds: List<String>): Result<List<Product>> =
        connectBillingClient("queryProduct $skuType") {
            val (billingResult, productDetailList) = queryProductDetails(skuType, productIds)
            if (billingResult.isSuccess()) {
                if (!productDetailList.isNullOrEmpty()) {
                    // mapNotNull drops details that Product.create cannot convert, so a success
                    // may hold fewer products than requested, or none.
                    Result.Success(productDetailList.mapNotNull { Product.create(it) })
                } else {
                    Result.Failure(PaymentError.PRODUCT_NOT_FOUND.withCauseMessage("ProductDetailsList is Empty"))
                }
            } else {
                Result.Failure(PaymentError.PRODUCT_NOT_FOUND.withCauseMessage("Query productDetails failed"))
            }
        }

    suspend fun queryPurchasesByType(type: String): Result<List<Purchase>> = connectBillingClient("queryPurchasesByType $type") {
        val result = queryPurchases(type)
        Logger.i("QueryPurchaseResult:$result")
        if (result.isSuccess()) {
            val purchaseList = result.purchasesList
            // An empty purchase list counts as a failure.
            if (purchaseList.isNotEmpty()) {
                Result.Success(purchaseList)
            } else {
                Result.Failure(PaymentError.PRODUCT_NOT_FOUND.withCauseMessage("PurchasesList is empty"))
            }
        } else {
            Result.Failure(PaymentError.PRODUCT_NOT_FOUND.withCauseMessage("Query Purchase Failed"))
        }
    }

    companion object {
        /**
         * The callback is passed as the PurchasesUpdatedListener, so GoogleBillingCallback must be
         * usable as one.
         */
        fun create(onPurchaseUpdate: GoogleBillingCallback): GoogleBillingAPI = GoogleBillingAPI(onPurchaseUpdate)
    }

}
