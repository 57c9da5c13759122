/*
 * The Google Play payment channel: lists the payment server's channels (priced with the store's
 * prices when asked), buys through Play's billing flow (after the payment server's eligibility check
 * for a request with a region) and commits each purchase to the payment
 * server (GoogleBillingService), scans owned purchases, opens the purchase page as the test channel
 * does, and forwards the item, event, rebate and country queries. Every callback runs on the main thread.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.Purchase
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.flatMap
import com.ixtefen.sdk.android.gson.GsonFactory
import com.ixtefen.sdk.android.exts.fromJsonOrNull
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.login.AccountManagerInternal
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.obtainActiveToken
import com.ixtefen.sdk.android.map
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.api.GopPaymentRepository
import com.ixtefen.sdk.android.payment.dummy.UnsupportedPaymentMediator
import com.ixtefen.sdk.android.payment.api.response.CommitPaymentResponse
import com.ixtefen.sdk.android.payment.ext.filterOutRebateItems
import com.ixtefen.sdk.android.payment.model.AppItem
import com.ixtefen.sdk.android.payment.model.EventInitResult
import com.ixtefen.sdk.android.payment.model.InternalPaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.InternalPurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.LessIsMoreEvent
import com.ixtefen.sdk.android.payment.model.LocalizeResult
import com.ixtefen.sdk.android.payment.model.PaymentChannelInfo
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.PricingEventInfo
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.RebateOptionItem
import com.ixtefen.sdk.android.payment.model.RedeemInfo
import com.ixtefen.sdk.android.payment.model.ScanResult
import com.ixtefen.sdk.android.payment.model.TransactionInfo
import com.ixtefen.sdk.android.utils.MetaDataProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.UUID

/**
 * Overrides the operations of UnsupportedPaymentMediator with Play billing and payment-server
 * calls.
 */
class GooglePaymentMediator : UnsupportedPaymentMediator() {

    /**
     * Shared by purchase, showEmbeddedWindow and finishTransaction. Records are keyed by the
     * generated account id or by a page's random key.
     */
    internal val transactionRecord = TransactionRecord()
    internal val paymentCache = PaymentCache()
    /**
     * Lazy, so the billing service, and with it the billing client, is first built on the first
     * call that needs it.
     */
    private val billingService: BillingService by lazy { GoogleBillingService.create(this) }

    /** Runs [block] with the active token on the main thread and hands its result to [callback]. */
    private fun <T> withToken(activity: Activity, callback: Callback<T>, block: suspend (AuthToken) -> Result<T>) {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            // Without an active token the failure goes straight to the callback, and block is not
            // run.
            val result = when (val token = obtainActiveToken()) {
                is Result.Success -> block(token.data)
                is Result.Failure -> token
            }
            callback.onResult(result)
        }
    }

    /**
     * Steps: the payment server's channel list, then rebate items removed when rebateId is
     * NON_REBATE_ITEMS, then store prices applied if asked. A failed localization fails the whole
     * call.
     */
    override fun getChannelList(activity: Activity, params: PaymentInfoRequestParams, callback: Callback<PaymentChannelInfo>) =
        withToken(activity, callback) { token ->
            GopPaymentRepository().getChannelListAsync(token, InternalPaymentInfoRequestParams(params, MetaDataProvider.paymentPlatformId))
                .map { if (params.rebateId == PaymentManager.NON_REBATE_ITEMS) it.filterOutRebateItems() else it }
                .flatMap { channels ->
                    if (!params.localizeProductPrice) {
                        Result.Success(PaymentChannelInfo(params, channels, LocalizeResult.NOT_SPECIFIED))
                    } else {
                        billingService.localizeProductPrice(activity, channels).map { PaymentChannelInfo(params, it, LocalizeResult.SUCCESS) }
                    }
                }
        }

    override fun purchase(activity: Activity, params: PurchaseRequestParams, callback: PaymentManager.PurchaseCallback) {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            val token = when (val result = obtainActiveToken()) {
                is Result.Failure -> return@launch callback.onResult(result, PaymentExtraInfo.default())
                is Result.Success -> result.data
            }
            // As on the test channel, a request with a region is checked with the payment server first.
            if (params.region.isNotEmpty()) {
                // A failure from the server is passed on as it is. An answer of not eligible
                // becomes PAYMENT_NOT_ELIGIBLE carrying the server's reason. Either way the
                // callback gets the refusal and billing never starts.
                val refusal = when (val result = GopPaymentRepository().requestPurchaseEligibilityAsync(token, AccountManagerInternal.getGuestUIDIfLogin(),
                    InternalPurchaseRequestParams(params, MetaDataProvider.paymentPlatformId), "", params.itemId, params.topupLimit)) {
                    is Result.Failure -> result
                    is Result.Success -> if (result.data.eligible) null else Result.Failure(PaymentError.PAYMENT_NOT_ELIGIBLE
                        .withCauseMessage("Payment not allowed in region: ${params.region}, currency: , reason: ${result.data.reason}"))
                }
                if (refusal != null) return@launch callback.onResult(refusal, PaymentExtraInfo.default())
            }
            // The generated id keys this purchase's record and is the account id passed to Play.
            val accountId = when (val result = transactionRecord.generateObfuscatedAccountId()) {
                is Result.Failure -> return@launch callback.onResult(result, PaymentExtraInfo.default())
                is Result.Success -> result.data
            }
            // The billing connection is let go once the purchase's result is out.
            val finishing = object : PaymentManager.PurchaseCallback {
                override fun onResult(result: Result<TransactionInfo>, extraInfo: PaymentExtraInfo) {
                    billingService.onTransactionFinish(result.getErrorInfo()?.code ?: 0)
                    callback.onResult(result, extraInfo)
                }
            }
            // The record holds the wrapped callback and is registered under the account id before
            // billing starts.
            transactionRecord.addTransaction(TransactionRecord.Record(activity, accountId, params.itemId, params.serverId, params.roleId, finishing))
            val launched = billingService.purchase(activity, params.itemId, token, params, finishing)
            // If Play's screen never opened, the record is removed and its callback gets the
            // launch failure. The billing service is then also told the transaction finished.
            if (launched is Result.Failure) transactionRecord.finishTransaction(accountId)?.notifyCallback(launched)
        }
    }

    override fun scanPurchaseInventory(activity: Activity, serverId: Long, roleId: Long, callback: Callback<ScanResult>) =
        withToken(activity, callback) { token ->
            transactionRecord.updateLastUserInfo(serverId, roleId)
            billingService.scanPurchaseInventory(activity, token)
        }

    /**
     * The token is not used by the lookup, but the call still fails when there is no active token.
     */
    override fun getCountryCode(activity: Activity, callback: Callback<String>) =
        withToken(activity, callback) { billingService.getCountryCode() }

    /**
     * Each item the server returns is wrapped as an AppItem, keeping the server's order.
     */
    override fun getAppItems(activity: Activity, serverId: Long, roleId: Long, locale: Locale, itemIds: List<String>, callback: Callback<List<AppItem>>) =
        withToken(activity, callback) { token ->
            GopPaymentRepository().getAppItemsAsync(token, serverId, roleId, locale, itemIds).map { items -> items.map { AppItem(it) } }
        }

    /**
     * Pairs the response's pricing events with its app items, each wrapped as an AppItem.
     */
    override fun getEventsPricing(activity: Activity, params: PaymentInfoRequestParams, callback: Callback<PricingEventInfo>) =
        withToken(activity, callback) { token ->
            GopPaymentRepository().getEventsPricingAsync(token, InternalPaymentInfoRequestParams(params, MetaDataProvider.paymentPlatformId))
                .map { response -> PricingEventInfo(response.getPricingEvents(), response.appItems.map { AppItem(it) }) }
        }

    /**
     * Each event config from the server is wrapped as a LessIsMoreEvent.
     */
    override fun loadEventConfigs(activity: Activity, region: String, triggerPull: Boolean, callback: Callback<List<LessIsMoreEvent>>) =
        withToken(activity, callback) { token ->
            GopPaymentRepository().getLessIsMoreEventsAsync(token, region, triggerPull).map { response -> response.events.map { LessIsMoreEvent(it) } }
        }

    /**
     * The server's rebate options are passed on as they are.
     */
    override fun getRebateOptions(activity: Activity, serverId: Long, roleId: Long, locale: Locale, rebateIds: List<String>, callback: Callback<List<RebateOptionItem>>) =
        withToken(activity, callback) { token -> GopPaymentRepository().getRebateOptionsAsync(token, serverId, roleId, locale, rebateIds) }

    /**
     * rebateCardId may be null and is passed on as it is.
     */
    override fun redeem(activity: Activity, rebateCardId: Long?, appId: Long, rebateOptionId: Long, callback: Callback<RedeemInfo>) =
        withToken(activity, callback) { token -> GopPaymentRepository().redeemAsync(token, rebateCardId, appId, rebateOptionId) }

    /**
     * The callback hears the init result first. Only on success does a purchase run, with the
     * event transaction id added to the params, and the same callback receives its result. A
     * failed init starts no purchase.
     */
    override fun payEventInit(activity: Activity, params: PurchaseRequestParams, callback: PaymentManager.EventCallback) {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            val result = when (val token = obtainActiveToken()) {
                is Result.Failure -> token
                is Result.Success -> GopPaymentRepository().payEventInitAsync(token.data, InternalPurchaseRequestParams(params, MetaDataProvider.paymentPlatformId))
            }
            callback.onInitResult(result.map { EventInitResult(it) })
            if (result is Result.Success) purchase(activity, params.newBuilder().setEventTxnId(result.data.eventTransactionId).build(), callback)
        }
    }

    override fun showEmbeddedWindow(activity: Activity, title: String, params: PaymentInfoRequestParams, callback: PaymentManager.PurchaseCallback) {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            // Without a registered payment UI module the call fails with UNSUPPORTED_OPERATION,
            // and no record is added.
            val launcher = PaymentModuleRegistry.paymentUILauncher ?: return@launch callback.onResult(
                Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage("Payment UI module is not found")), PaymentExtraInfo.default(),
            )
            // The page's record waits under a key of its own until the page hands it a result (finishTransaction).
            val key = UUID.randomUUID().toString()
            // The record's item id is empty, since the page chooses the item.
            transactionRecord.addTransaction(TransactionRecord.Record(activity, key, "", params.serverId, params.roleId, callback))
            launcher.start(activity, title, key, params)
        }
    }

    override fun finishTransaction(transactionKey: String): TransactionRecord.Record? = transactionRecord.finishTransaction(transactionKey)

    /**
     * Forwards one Play purchase to the payment server together with its price in micros,
     * currency, region and any game data.
     */
    internal suspend fun commitPaymentInfo(
        authToken: AuthToken,
        serverId: String,
        roleId: String,
        purchase: Purchase,
        currency: String,
        region: String,
        priceAmountMicro: Long,
        gameData: String?,
    ): Result<CommitPaymentResponse> =
        GopPaymentRepository().commitGooglePurchaseAsync(authToken, serverId, roleId, purchase, currency, region, priceAmountMicro, gameData)
}

/**
 * What a purchase needs after Play's purchase screen, kept across restarts: the price it was bought at
 * (by account id and product), each product's type, and the game data bound to a product (and, once
 * Play gave the order, to that order).
 */
internal class PaymentCache {
    /**
     * The defaults (empty texts and 0 micros) are what a lookup returns when nothing was saved.
     */
    data class BillingInfo(val currency: String = "", val region: String = "", val priceAmountMicro: Long = 0)

    data class GameDataRecord(val gameData: String? = null, val orderId: String? = null)

    /**
     * The preferences file, private to the app, is opened on first use.
     */
    private val prefs by lazy { MSDK.application.getSharedPreferences("msdk_payment_cache", Context.MODE_PRIVATE) }
    private val gson get() = GsonFactory.gson

    /**
     * Key is "billing_" + account id + "_" + sku, so account "a1" and sku "gem" give
     * "billing_a1_gem". apply writes to disk asynchronously.
     */
    fun saveBillingInfo(accountId: String, sku: String, info: BillingInfo) =
        prefs.edit().putString("billing_${accountId}_$sku", gson.toJson(info)).apply()

    /**
     * A missing or unreadable entry yields BillingInfo() rather than null.
     */
    fun getBillingInfoByTransactionKey(accountId: String, sku: String): BillingInfo =
        gson.fromJsonOrNull<BillingInfo>(prefs.getString("billing_${accountId}_$sku", null)) ?: BillingInfo()

    fun saveProductType(sku: String, type: String) = prefs.edit().putString("type_$sku", type).apply()

    /**
     * Returns an empty string when no type was saved for the sku.
     */
    fun getProductType(sku: String): String = prefs.getString("type_$sku", "").orEmpty()

    /**
     * Saving replaces any earlier record for the sku, and the new record has no order id.
     */
    fun saveGameData(sku: String, gameData: String) = prefs.edit().putString("game_$sku", gson.toJson(GameDataRecord(gameData))).apply()

    /**
     * Null when nothing is saved for the sku or the saved JSON cannot be read.
     */
    fun getGameDataRecord(sku: String): GameDataRecord? = gson.fromJsonOrNull<GameDataRecord>(prefs.getString("game_$sku", null))

    /**
     * Does nothing when the sku has no saved record. Otherwise it keeps the game data and sets the
     * order id.
     */
    fun updateGameData(sku: String, orderId: String) {
        val record = getGameDataRecord(sku) ?: return
        prefs.edit().putString("game_$sku", gson.toJson(record.copy(orderId = orderId))).apply()
    }

    /**
     * Removes the sku's game data whether or not it had an order id.
     */
    fun clearGameData(sku: String) = prefs.edit().remove("game_$sku").apply()
}
