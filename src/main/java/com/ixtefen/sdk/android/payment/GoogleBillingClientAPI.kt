/*
 * The Google Play billing client as suspend calls. AutoRetryBillingClient runs each call on a
 * BillingClient and runs it again (up to three times, reconnecting first when the service was
 * disconnected) while Play answers with a passing error.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingConfig
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.model.Product
import com.ixtefen.sdk.android.payment.model.SubscriptionProduct
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Pairs Play's consume result with the purchase token Play hands back, which may be null.
 */
internal data class ConsumeResult(val billingResult: BillingResult, val purchaseToken: String?)

internal data class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>) {
    fun isSuccess() = billingResult.isSuccess()
}

/**
 * Only OK counts as success. ITEM_ALREADY_OWNED, for example, does not.
 */
internal fun BillingResult.isSuccess() = responseCode == BillingResponseCode.OK

/**
 * Puts the code and Play's debug message into one text, used as the cause message of billing
 * failures.
 */
internal fun BillingResult.getErrorString() = "Google billing response code: $responseCode, $debugMessage"

/**
 * Null when Play returns no account identifiers for the purchase. The value is the account id
 * passed to launchBillingFlow.
 */
internal fun Purchase.getAccountId(): String? = accountIdentifiers?.obfuscatedAccountId

/**
 * Holds the "serverId#roleId" text set in launchBillingFlow, or null when Play returns no account
 * identifiers. For example, server 12 and role 345 give "12#345".
 */
internal fun Purchase.getProfileId(): String? = accountIdentifiers?.obfuscatedProfileId

internal fun Purchase.isPending() = purchaseState == Purchase.PurchaseState.PENDING

internal interface GoogleBillingClientAPI {
    val connectionState: Int

    suspend fun startConnection(): BillingResult

    fun endConnection()

    suspend fun acknowledge(purchase: Purchase): BillingResult

    suspend fun consume(purchase: Purchase): ConsumeResult

    suspend fun getCountryCode(): Pair<BillingResult, BillingConfig?>

    suspend fun queryProductDetails(type: String, productIds: List<String>): Pair<BillingResult, List<ProductDetails>?>

    suspend fun queryPurchases(type: String): PurchasesResult

    fun isFeatureSupported(feature: String): Boolean

    /** Opens Play's purchase screen for the product, made out to the account id and "serverId#roleId". */
    suspend fun launchBillingFlow(
        activity: Activity,
        accountId: String,
        product: Product,
        serverId: Long,
        roleId: Long,
        isOfferPersonalized: Boolean,
    ): Result<String>
}

/**
 * Built only through create. Every purchase update from Play goes to the listener given there.
 */
internal class AutoRetryBillingClient private constructor(listener: PurchasesUpdatedListener) : GoogleBillingClientAPI {

    /**
     * Built on the application context, so the client does not depend on any one activity staying
     * alive.
     */
    private val client = BillingClient.newBuilder(MSDK.application).setListener(listener).enablePendingPurchases().build()

    override val connectionState: Int get() = client.connectionState

    /**
     * Suspends until Play reports that setup finished. The isActive check keeps a late callback
     * from resuming a coroutine that was already cancelled. Disconnects are not reported here;
     * retrying reconnects when a call returns SERVICE_DISCONNECTED.
     */
    override suspend fun startConnection(): BillingResult = suspendCancellableCoroutine { cont ->
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (cont.isActive) cont.resume(billingResult)
            }

            override fun onBillingServiceDisconnected() = Unit
        })
    }

    override fun endConnection() = client.endConnection()

    /**
     * Makes at most MAX_RETRY calls. A result with any other code is returned at once. For
     * example, SERVICE_UNAVAILABLE, then ERROR, then a third result means three calls, and the
     * third result is returned whatever its code.
     */
    private suspend fun <T> retrying(code: (T) -> Int, call: suspend () -> T): T {
        var result = call()
        repeat(MAX_RETRY - 1) {
            when (code(result)) {
                // The reconnect result is not checked; the next call shows whether the service is
                // back.
                BillingResponseCode.SERVICE_DISCONNECTED -> startConnection()
                BillingResponseCode.SERVICE_UNAVAILABLE, BillingResponseCode.ERROR -> Unit
                else -> return result
            }
            result = call()
        }
        return result
    }

    /**
     * Acknowledges by the purchase's token, retried on the codes retrying treats as passing.
     */
    override suspend fun acknowledge(purchase: Purchase): BillingResult = retrying({ it.responseCode }) {
        suspendCancellableCoroutine { cont ->
            val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            client.acknowledgePurchase(params) { cont.resume(it) }
        }
    }

    /**
     * Consumes by purchase token; the retry decision reads the code inside the ConsumeResult.
     */
    override suspend fun consume(purchase: Purchase): ConsumeResult = retrying({ it.billingResult.responseCode }) {
        suspendCancellableCoroutine { cont ->
            val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            client.consumeAsync(params) { result, token -> cont.resume(ConsumeResult(result, token)) }
        }
    }

    /**
     * Play's billing config carries the country. The config may be null when the call fails.
     */
    override suspend fun getCountryCode(): Pair<BillingResult, BillingConfig?> = retrying({ it.first.responseCode }) {
        suspendCancellableCoroutine { cont ->
            client.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build()) { result, config -> cont.resume(result to config) }
        }
    }

    override suspend fun queryProductDetails(type: String, productIds: List<String>): Pair<BillingResult, List<ProductDetails>?> =
        retrying({ it.first.responseCode }) {
            suspendCancellableCoroutine { cont ->
                val products = productIds.map { QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build() }
                client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build()) { result, list ->
                    cont.resume(result to list)
                }
            }
        }

    /**
     * Returns the owned purchases of one product type together with Play's result.
     */
    override suspend fun queryPurchases(type: String): PurchasesResult = retrying({ it.billingResult.responseCode }) {
        suspendCancellableCoroutine { cont ->
            client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build()) { result, list ->
                cont.resume(PurchasesResult(result, list))
            }
        }
    }

    /**
     * True only when Play answers OK for the feature.
     */
    override fun isFeatureSupported(feature: String) = client.isFeatureSupported(feature).isSuccess()

    override suspend fun launchBillingFlow(
        activity: Activity,
        accountId: String,
        product: Product,
        serverId: Long,
        roleId: Long,
        isOfferPersonalized: Boolean,
    ): Result<String> {
        // launchBillingFlow is not retried. Its Result reflects only whether Play's screen opened;
        // the purchase outcome reaches the listener later.
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product.details)
        // A subscription needs an offer token, and the product's standard offer supplies it.
        // One-time products get none.
        if (product is SubscriptionProduct) productParams.setOfferToken(product.standardOffer.offerToken)
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams.build()))
            .setObfuscatedAccountId(accountId)
            .setObfuscatedProfileId("$serverId#$roleId")
            .setIsOfferPersonalized(isOfferPersonalized)
            .build()
        val result = client.launchBillingFlow(activity, params)
        return if (result.isSuccess()) Result.SUCCESS else Result.Failure(CommonError.UNKNOWN_ERROR.withCauseMessage(result.getErrorString()))
    }

    companion object {
        /**
         * Counts the first call, so a call is made at most three times.
         */
        private const val MAX_RETRY = 3

        fun create(listener: PurchasesUpdatedListener): GoogleBillingClientAPI = AutoRetryBillingClient(listener)
    }
}
