package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.flatMapResults
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.googleplay.utils.GooglePlayServiceChecker
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.getActiveToken
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.payment.api.response.CommitPaymentResponse
import com.ixtefen.sdk.android.payment.ext.pickPaymentChannelByPlatformId
import com.ixtefen.sdk.android.payment.model.ConsumptionFailure
import com.ixtefen.sdk.android.payment.model.Denomination
import com.ixtefen.sdk.android.payment.model.OneTimeProduct
import com.ixtefen.sdk.android.payment.model.PaymentChannel
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.PurchasedItemInfo
import com.ixtefen.sdk.android.payment.model.ScanResult
import com.ixtefen.sdk.android.payment.model.SubscriptionProduct
import com.ixtefen.sdk.android.payment.model.TransactionInfo
import com.ixtefen.sdk.android.payment.storage.PendingPaymentCacheStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the mediator, which supplies the caches and the backend commit, and the transaction record
 * that links each billing result to the caller's pending purchase. The create function passes in
 * the mediator's own record, so both objects share it.
 */
internal class GoogleBillingService(
    private val mediator: GooglePaymentMediator,
    private val transactionRecord: TransactionRecord,
) : BillingService {

    /**
     * Server and role pair, parsed from the purchase's profile id or taken from the last recorded
     * user.
     */
    private data class LastUserInfo(val serverId: String, val roleId: String)

    /**
     * Turns each Google Play Billing outcome into one result. Success starts processing, cancel
     * gives USER_CANCELLED, already-owned gives PENDING_TRANSACTION, and any other response gives
     * UNKNOWN_ERROR carrying the billing response code.
     */
    private val paymentListener = object : GoogleBillingCallback {
        override fun onPaymentComplete(purchases: List<Purchase>?) {
            // A success that carries no purchase list is ignored, so no pending record is notified
            // from this path.
            purchases ?: return
            processPurchases(purchases)
        }

        override fun onUserCanceled(purchases: List<Purchase>?) {
            callbackFailure(purchases, CommonError.USER_CANCELLED)
        }

        override fun onItemAlreadyOwned(purchases: List<Purchase>?) {
            callbackFailure(purchases, PaymentError.PENDING_TRANSACTION)
        }

        override fun onUnknownError(billingResult: BillingResult, purchases: List<Purchase>?) {
            // For example, response code 6 becomes the cause message "Google billing response
            // code: 6".
            val err = CommonError.UNKNOWN_ERROR.withCauseMessage("Google billing response code: ${billingResult.responseCode}")
            callbackFailure(purchases, err)
        }
    }

    /**
     * Created lazily on first use, with the listener above wired in. The close call in
     * onTransactionFinish acts on this same instance.
     */
    private val billingApi: GoogleBillingAPI by lazy { GoogleBillingAPI.create(paymentListener) }

    private val pendingPaymentCacheStorage: PendingPaymentCacheStorage by lazy { PendingPaymentCacheStorage() }

    /**
     * Reports a failure to at most one pending record. With no purchases it fails the latest
     * transaction. Otherwise it tries each purchase's account id in turn and notifies the first
     * record that finishTransaction returns.
     */
    private fun callbackFailure(purchases: List<Purchase>?, e: MSDKError) {
        if (purchases == null) {
            // no purchases to match: fail the latest transaction
            transactionRecord.latestTransaction()?.key?.let {
                transactionRecord.finishTransaction(it)?.notifyCallback(Result.Failure(e))
            }
            return
        }

        var record: TransactionRecord.Record? = null
        // Purchases without an account id are skipped. The loop stops at the first matching
        // record, so finishTransaction is not called for later purchases.
        for (it in purchases.mapNotNull { it.getAccountId() }) {
            record = transactionRecord.finishTransaction(it)
            if (record != null) break
        }
        if (record == null) {
            // When no record matched, the failure is only logged and no callback fires.
            Logger.i("callback billing failure, no record found")
            return
        }
        record.notifyCallback(Result.Failure(e))
    }

    /**
     * Consumes a purchased item by validating the purchase, committing payment info, and finalizing the order.
     * This function is responsible solely for consuming the purchase and handling associated commitments.
     *
     * @param purchase The purchased item to be consumed.
     * @return A [Result] containing [CommitPaymentResponse] if successful, otherwise an [MSDKError].
     */
    private suspend fun consumePurchase(purchase: Purchase): Result<CommitPaymentResponse> {
        // Validate authentication token
        val authToken = getActiveToken() ?: return Result.Failure(LoginError.INVALID_TOKEN)

        // Validate account ID
        val accountId = purchase.getAccountId()
            ?: return Result.Failure(
                PaymentError.INVALID_ACCOUNT_IDENTIFIER
                    .withCauseMessage("The purchase order does not belong to any account.")
            )

        // Validate profile ID
        val profileId = purchase.getProfileId() ?: return Result.Failure(
            PaymentError.INVALID_ACCOUNT_IDENTIFIER
                .withCauseMessage("The purchase order does not have profileId")
        )

        // Extract server ID and role ID
        val (serverId, roleId) = when (val result = findLastUserServerIdAndRoleId(accountId, profileId)) {
            is Result.Failure -> return Result.Failure(result.error)
            is Result.Success -> result.data
        }

        // Validate product SKU
        val productId = purchase.products.firstOrNull()
            ?: return Result.Failure(
                PaymentError.PRODUCT_SKU_NOT_FOUND.withCauseMessage(purchase.orderId)
            )


        // Commit payment information
        val currency = mediator.paymentCache.getBillingInfoByTransactionKey(accountId, productId)
        // A step marker is written to the transaction record before the commit, keyed by the
        // purchase's account id. A second marker is written before finalizing.
        transactionRecord.updatePaymentStep(purchase.getAccountId(), 6)
        // The commit sends the token, server and role, the purchase, and the cached currency,
        // region and micro price. It also sends game data, but only while that data is still bound
        // to this order. A failed commit returns before any cache is cleared or the purchase is
        // consumed.
        val commitResult = mediator.commitPaymentInfo(
            authToken = authToken,
            serverId = serverId,
            roleId = roleId,
            purchase = purchase,
            currency = currency.currency,
            region = currency.region,
            priceAmountMicro = currency.priceAmountMicro,
            gameData = obtainGameData(purchase, productId)
        ).let {
            when (it) {
                is Result.Failure -> return Result.Failure(it.error)
                is Result.Success -> it.data
            }
        }

        // Game data for the product is cleared after every successful commit response, whatever
        // its code.
        mediator.paymentCache.clearGameData(productId)

        // Code 0 is the only commit code that leads to consuming or acknowledging. Code 3 records
        // a pending commit time for the purchase token instead.
        val isNormal = commitResult.code == 0
        val isPending = commitResult.code == 3
        val isPurchased = purchase.purchaseState == Purchase.PurchaseState.PURCHASED
        Logger.d("after doCommit, isPurchased = $isPurchased, isNormal = $isNormal, isPending = $isPending, rstCode = ${commitResult.code}")

        // For example, a PURCHASED purchase with code 0 is finalized and returns Success. With
        // code 3 it is not finalized, its commit time is stored, and it returns
        // GOOGLE_BILLING_PENDING_TRANSACTION.
        when {
            isPurchased && isNormal -> {
                // finalize order
                transactionRecord.updatePaymentStep(purchase.getAccountId(), 7)
                finalizeOrder(purchase, productId).let {
                    when (it) {
                        is Result.Failure -> return Result.Failure(it.error)
                        is Result.Success -> Unit
                    }
                }
            }

            isPending -> {
                pendingPaymentCacheStorage.updatePendingCommitTime(purchase.purchaseToken)
            }

            else -> {}
        }

        // The order of these checks matters. A purchase still pending on the Play side reports
        // PENDING_TRANSACTION even when the backend returned code 3, and code 3001 surfaces only
        // when neither case is pending.
        if (purchase.isPending()) {
            return Result.Failure(PaymentError.PENDING_TRANSACTION)
        }
        if (isPending) {
            return Result.Failure(PaymentError.Platform.GOOGLE_BILLING_PENDING_TRANSACTION)
        }
        if (commitResult.code == 3001) {
            return Result.Failure(PaymentError.SUBSCRIPTION_BINDING_FAILED)
        }
        return Result.Success(commitResult)
    }

    /**
     * Runs on the main dispatcher. Subscriptions are acknowledged and one-time products are
     * consumed. If the product type cannot be determined, the error is returned and the purchase
     * is left untouched.
     */
    private suspend fun finalizeOrder(
        purchase: Purchase,
        productId: String
    ): Result<String> = withContext(Dispatchers.Main) {
        when (val result = isSubscription(productId)) {
            is Result.Failure -> Result.Failure(result.error)
            is Result.Success -> {
                if (result.data) {
                    billingApi.acknowledge(purchase)
                } else {
                    billingApi.consume(purchase)
                }
            }
        }
    }

    private suspend fun findLastUserServerIdAndRoleId(
        accountId: String,
        profileId: String
    ): Result<LastUserInfo> {
        return when {
        // no account or profile on the purchase: fall back to the last recorded user
        accountId.isEmpty() || profileId.isEmpty() -> {
            transactionRecord.getLastUserInfo().let { Result.Success(LastUserInfo(it.serverId, it.roleId)) }
        }

        else -> {
            when (val result = transactionRecord.generateObfuscatedAccountId()) {
                is Result.Failure -> {
                    Result.Failure(
                        PaymentError.INVALID_ACCOUNT_IDENTIFIER
                            .withCauseMessage("calculate account id failed")
                    )
                }

                is Result.Success -> {
                    if (accountId != result.data) {
                        // This return leaves the whole function at once, skipping the emptiness
                        // check below, which a failure does not need.
                        return Result.Failure(
                            PaymentError.INVALID_ACCOUNT_IDENTIFIER.withCauseMessage("account id is not match")
                        )
                    }

                    profileId.split("#").let {
                        if (it.size != 2) {
                            Result.Failure(
                                PaymentError.INVALID_ACCOUNT_IDENTIFIER
                                    .withCauseMessage("Invalid profileId format")
                            )
                        } else {
                            Result.Success(LastUserInfo(it[0], it[1]))
                        }
                    }
                }
            }
        }
    }.let {
        // Both branches pass through this check for empty parts. So "#abc" yields an empty server
        // id and is rejected here, as is an empty value from the last recorded user.
        when (it) {
            is Result.Failure -> Result.Failure(it.error)
            is Result.Success -> {
                if (it.data.serverId.isEmpty() || it.data.roleId.isEmpty()) {
                    Result.Failure(
                        PaymentError.INVALID_ACCOUNT_IDENTIFIER
                            .withCauseMessage("Encountered invalid profileId content: serverId: ${it.data.serverId}, roleId:${it.data.roleId}")
                    )
                } else {
                    Result.Success(it.data)
                }
            }
        }
    }
    }

    /**
     * The cached product type decides first. Only an empty cache entry triggers a query for
     * subscription details, and there PRODUCT_NOT_FOUND is read as "not a subscription" rather
     * than as an error.
     */
    private suspend fun isSubscription(productSku: String): Result<Boolean> {
        val cachedType = mediator.paymentCache.getProductType(productSku)
        if (cachedType.isNotEmpty()) return Result.Success(cachedType == "subs")

        return when (val subResult = billingApi.queryProductDetailsWithType("subs", listOf(productSku))) {
            is Result.Failure -> {
                if (subResult.error.code == PaymentError.PRODUCT_NOT_FOUND.code) {
                    Result.Success(false)
                } else {
                    Result.Failure(subResult.error)
                }
            }
            is Result.Success -> Result.Success(subResult.data.any { it.productId == productSku })
        }
    }

    /**
     * retrieve stored game data for the given product
     */
    private fun obtainGameData(purchase: Purchase, productId: String): String? {
        // Game data with no bound order id is used for any purchase of the product. Once it is
        // bound to an order id, it is used only for that order.
        val gameData = mediator.paymentCache.getGameDataRecord(productId) ?: return null
        if (!gameData.orderId.isNullOrEmpty() && gameData.orderId != purchase.orderId) {
            return null
        }
        return gameData.gameData
    }

    /**
     * Processes a list of purchases and commits payment information for them.
     *
     * Each purchase is checked against the current account, its payment information is committed,
     * and the pending transaction is notified about the result.
     *
     * @param purchases The list of Purchase objects representing completed purchases.
     */
    private fun processPurchases(purchases: List<Purchase>) {
        GlobalScope.launch(MSDKDispatchers.IO) {
            val accountId = (transactionRecord.generateObfuscatedAccountId() as? Result.Success)?.data ?: return@launch

            // Prefers the record stored for the current account and falls back to the latest
            // transaction.
            val record =
                transactionRecord.getPurchaseTransactionRecord(accountId) ?: transactionRecord.latestTransaction() ?: return@launch

            // Purchases are handled one after another, because consumePurchase suspends inside the
            // loop.
            purchases.forEach { purchase ->
                if (purchase.isPending() && !pendingPaymentCacheStorage.needCommitPending(purchase.purchaseToken)) {
                    // A pending purchase is committed again only once needCommitPending allows it
                    // for its token. Until then it is skipped, and if its first product is the
                    // record's item, the caller receives PENDING_TRANSACTION.
                    Logger.i("The pending purchase $purchase is still in commit interval")
                    if (purchase.products.firstOrNull() == record.itemId) {
                        withContext(Dispatchers.Main.immediate) {
                            record.notifyCallback(Result.Failure(PaymentError.PENDING_TRANSACTION.withCauseMessage("In commit interval")))
                        }
                    }
                    return@forEach
                }

                // Purchases belonging to another account are never committed. The record is failed
                // only when such a purchase contains the record's item.
                if (purchase.getAccountId() != accountId) {
                    Logger.i("Current account id doesn't match the purchase: ${purchase.orderId}")
                    if (purchase.products.contains(record.itemId)) {
                        withContext(Dispatchers.Main.immediate) {
                            record.notifyCallback(
                                Result.Failure(
                                    PaymentError.INVALID_ACCOUNT_IDENTIFIER
                                        .withCauseMessage("The account ID of the purchased item does not match the current user's.")
                                )
                            )
                        }
                    }
                    return@forEach
                }

                // The order id is bound to the cached game data before the commit, so
                // obtainGameData accepts that data for this order and rejects it for any other.
                transactionRecord.updatePaymentStep(purchase.getAccountId(), 5)

                // bind the order id to the cached game data
                updateGameDataRecordOrderId(purchase)

                // Every purchase of this account is committed, but only the one whose first
                // product is the record's item reports back. The others are committed silently.
                val consumePurchaseResult = consumePurchase(purchase)

                // only callback for the current purchase
                if (record.itemId == purchase.products.firstOrNull()) {
                    // The quantity is read before the dispatcher switch and delivered together
                    // with the commit response.
                    val purchaseQuantity = purchase.quantity
                    withContext(Dispatchers.Main.immediate) {
                        when (consumePurchaseResult) {
                            is Result.Success -> record.notifyCallback(
                                Result.Success(TransactionInfo(purchaseQuantity, consumePurchaseResult.data))
                            )

                            is Result.Failure -> record.notifyCallback(consumePurchaseResult)
                        }
                    }
                }
            }
            // Runs once after all purchases are handled, keyed by the current account id.
            transactionRecord.finishTransaction(accountId)
        }
    }

    /**
     * Indexes product details by product id so updateItemPrice can look up each denomination. If
     * an id appears twice, the last detail wins.
     */
    private suspend fun queryProductPrice(productType: String, productKeys: List<String>) =
        when (val result = billingApi.queryProductDetailsWithType(productType, productKeys)) {
            is Result.Failure -> Result.Failure(result.error)
            is Result.Success -> Result.Success(result.data.associateBy { it.productId })
        }

    private fun updateGameDataRecordOrderId(purchase: Purchase) {
        val productId = purchase.products.firstOrNull() ?: ""
        val orderId = purchase.orderId ?: ""
        if (productId.isNotEmpty() && orderId.isNotEmpty()) {
            mediator.paymentCache.updateGameData(productId, orderId)
        }
    }

    /**
     * Copies the localized price, currency code and micros onto each denomination. Items with no
     * returned details are dropped, and an empty input returns at once without querying.
     */
    suspend fun updateItemPrice(type: String, items: List<Denomination>): Result<List<Denomination>> {
        if (items.isEmpty()) {
            return Result.Success(emptyList())
        }

        val productIds = items.map { it.itemId }
        return when (val result = queryProductPrice(type, productIds)) {
            is Result.Failure -> Result.Failure(result.error)
            is Result.Success -> {
                val productDetails = result.data
                Result.Success(
                    items.mapNotNull { denomItem ->
                        when (val product = productDetails[denomItem.itemId] ?: return@mapNotNull null) {
                            is OneTimeProduct -> {
                                denomItem.copy(
                                    price = product.price,
                                    currencyCode = product.currencyCode,
                                    priceAmountMicros = product.priceAmountMicros
                                )
                            }
                            is SubscriptionProduct -> {
                                // Subscriptions take their price fields only from the standard
                                // offer.
                                val defaultOffer = product.standardOffer
                                denomItem.copy(
                                    price = defaultOffer.price,
                                    currencyCode = defaultOffer.currencyCode,
                                    priceAmountMicros = defaultOffer.priceAmountMicros
                                )
                            }
                        }
                    }
                )
            }
        }
    }

    private suspend fun updateProductPrice(channel: PaymentChannel): Result<List<PaymentChannel>> {
        // Subscription and in-app items are priced by separate queries, because each query is made
        // for a single product type.
        val (subs, inApp) = channel.items.partition { it.isSubscription() }

        return coroutineScope {
            // Important: Need to pass IO dispatcher if the function contains IO-bound operations.
            val inAppItems = async(MSDKDispatchers.IO) { updateItemPrice("inapp", inApp) }
            // Both queries run concurrently, and the coroutineScope waits for both before
            // combining.
            val subItems = async(MSDKDispatchers.IO) { updateItemPrice("subs", subs) }

            // The combined list keeps in-app items first and subscriptions after, which replaces
            // the channel's original item order.
            awaitAll(inAppItems, subItems).flatMapResults { results ->
                val combinedItems = results.map { (it as Result.Success).data }.fold(mutableListOf<Denomination>()) { acc, items ->
                    acc.apply { addAll(items) }
                }
                // If no item received a price, for example because every id was unknown, the call
                // fails with PRODUCT_SKU_NOT_FOUND rather than returning an empty channel.
                if (combinedItems.isEmpty()) {
                    Result.Failure(PaymentError.PRODUCT_SKU_NOT_FOUND.withCauseMessage("During product price localization"))
                } else {
                    // The result is a single-element list holding the channel copy with its priced
                    // items.
                    Result.Success(listOf(channel.copy(items = combinedItems)))
                }
            }
        }
    }

    override suspend fun getCountryCode(): Result<String> = billingApi.getCountryCode()

    override suspend fun localizeProductPrice(activity: Activity, channels: List<PaymentChannel>): Result<List<PaymentChannel>> {
        // The Play services state must be available before a channel is picked. A failed check
        // skips channel selection and is returned as is.
        val channel = when (val result = GooglePlayServiceChecker.getServiceState()) {
            is Result.Failure -> Result.Failure(result.error)
            is Result.Success -> channels.pickPaymentChannelByPlatformId()
        }
        return when (channel) {
            is Result.Failure -> Result.Failure(channel.error)
            is Result.Success -> updateProductPrice(channel.data)
        }
    }

    override fun onTransactionFinish(finishCode: Int) {
        // Only finish code 0 closes the billing client. Any other code leaves it open.
        if (finishCode == 0) {
            billingApi.close()
        }
    }

    /**
     * Delegates to a new PaymentFlow that uses the same billing client, the one whose listener is
     * paymentListener.
     */
    override suspend fun purchase(
        activity: Activity,
        skuId: String,
        token: AuthToken,
        params: PurchaseRequestParams,
        callback: PaymentManager.PurchaseCallback
    ): Result<String> = PaymentFlow.create(activity, skuId, mediator, token, params, billingApi).initiate()

    /**
     * Commits every owned purchase of every type, one after another. Each purchase becomes either
     * a success entry or a consumption failure, so one failing purchase does not stop the scan.
     * Purchases without a product id appear in neither list.
     */
    override suspend fun scanPurchaseInventory(activity: Activity, authToken: AuthToken): Result<ScanResult> {
        GooglePlayServiceChecker.getServiceState().let {
            if (it is Result.Failure) {
                return Result.Failure(it.error)
            }
        }

        return when (val result = billingApi.queryAllPurchases()) {
            is Result.Failure -> Result.Failure(result.error)
            is Result.Success -> {
                val resultSuccess = mutableListOf<PurchasedItemInfo>()
                val resultFailure = mutableListOf<ConsumptionFailure>()
                result.data.values.flatten() // Merges all purchases into a list
                    .forEach { purchase ->
                        val skuId = purchase.products.firstOrNull() ?: return@forEach // Should not be empty
                        when (val commitResult = consumePurchase(purchase)) {
                            is Result.Success -> resultSuccess.add(PurchasedItemInfo(skuId, commitResult.data))
                            is Result.Failure -> resultFailure.add(ConsumptionFailure(skuId, commitResult.error))
                        }
                    }
                return Result.Success(ScanResult(resultSuccess.toList(), resultFailure.toList()))
            }
        }
    }

    companion object {
        /**
         * The transaction record is taken from the mediator, so both objects work on the same
         * record.
         */
        internal fun create(mediator: GooglePaymentMediator): GoogleBillingService {
            return GoogleBillingService(mediator, mediator.transactionRecord)
        }
    }
}
