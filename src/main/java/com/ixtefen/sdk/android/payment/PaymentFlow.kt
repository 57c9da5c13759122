/*
 * One Google Play purchase up to Play's purchase screen: finds the product, keeps its price, type and
 * game data for the commit that follows the purchase update, and launches the billing flow for the
 * signed-in account.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.model.OneTimeProduct
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.SubscriptionProduct

/**
 * Carries one purchase's activity, sku and params; the constructor is private, so instances come
 * only from create.
 */
internal class PaymentFlow private constructor(
    private val activity: Activity,
    private val sku: String,
    private val mediator: GooglePaymentMediator,
    private val params: PurchaseRequestParams,
    private val billingApi: GoogleBillingAPI,
) {
    /**
     * Runs the steps in order and returns the first Failure unchanged; on success it returns
     * launchBillingFlow's result.
     */
    suspend fun initiate(): Result<String> {
        // Fails with LoginError.INVALID_TOKEN when no one is signed in or the open id is empty;
        // the hex hash then keys both the cache and the transaction record below.
        val accountId = when (val result = mediator.transactionRecord.generateObfuscatedAccountId()) {
            is Result.Failure -> return result
            is Result.Success -> result.data
        }
        // Only an entry whose productId equals sku counts; an empty list, or one holding only
        // other products, yields PRODUCT_NOT_FOUND.
        val product = when (val result = billingApi.queryProductDetails(listOf(sku))) {
            is Result.Failure -> return result
            is Result.Success -> result.data.firstOrNull { it.productId == sku }
                ?: return Result.Failure(PaymentError.PRODUCT_NOT_FOUND.withCauseMessage(sku))
        }
        val cache = mediator.paymentCache
        // Subscriptions take currency and micros from their standard offer; a product of any other
        // type saves no billing info, because this when has no else branch.
        when (product) {
            is OneTimeProduct -> cache.saveBillingInfo(accountId, sku, PaymentCache.BillingInfo(product.currencyCode, params.region, product.priceAmountMicros))
            is SubscriptionProduct -> product.standardOffer.let {
                cache.saveBillingInfo(accountId, sku, PaymentCache.BillingInfo(it.currencyCode, params.region, it.priceAmountMicros))
            }
        }
        cache.saveProductType(sku, if (product is SubscriptionProduct) "subs" else "inapp")
        params.gameData?.let { cache.saveGameData(sku, it) }
        // Marks step 4 on the record under this account id; nothing changes when no record has
        // that key.
        mediator.transactionRecord.updatePaymentStep(accountId, 4)
        return billingApi.launchBillingFlow(activity, accountId, product, params.serverId, params.roleId, false)
    }

    companion object {
        fun create(
            activity: Activity,
            sku: String,
            mediator: GooglePaymentMediator,
            token: AuthToken,
            params: PurchaseRequestParams,
            billingApi: GoogleBillingAPI,
        ) = PaymentFlow(activity, sku, mediator, params, billingApi)
    }
}
