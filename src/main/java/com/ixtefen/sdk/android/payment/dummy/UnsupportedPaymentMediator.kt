/*
 * A mediator that supports nothing: every call answers UNSUPPORTED_OPERATION at once. Channels extend
 * it and override what they support.
 */
package com.ixtefen.sdk.android.payment.dummy

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.PaymentManager
import com.ixtefen.sdk.android.payment.PaymentMediatorAPI
import com.ixtefen.sdk.android.payment.TransactionRecord
import com.ixtefen.sdk.android.payment.model.AppItem
import com.ixtefen.sdk.android.payment.model.LessIsMoreEvent
import com.ixtefen.sdk.android.payment.model.PaymentChannelInfo
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.PricingEventInfo
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.RebateOptionItem
import com.ixtefen.sdk.android.payment.model.RedeemInfo
import com.ixtefen.sdk.android.payment.model.ScanResult
import java.util.Locale

/**
 * Open base: a subclass overrides only what its channel supports and inherits an immediate
 * UNSUPPORTED_OPERATION answer for the rest. Answers are delivered on the caller's thread before
 * the method returns.
 */
open class UnsupportedPaymentMediator : PaymentMediatorAPI {
    /**
     * A getter, so each use builds a new Failure; javaClass is the runtime class, so the message
     * names the subclass rather than this base.
     */
    private val unsupported: Result.Failure
        get() = Result.Failure(CommonError.UNSUPPORTED_OPERATION.withCauseMessage("Not supported by ${javaClass.simpleName}"))

    override fun getAppItems(activity: Activity, serverId: Long, roleId: Long, locale: Locale, itemIds: List<String>, callback: Callback<List<AppItem>>) =
        callback.onResult(unsupported)

    /**
     * One Failure value serves every callback, whatever its data type.
     */
    override fun getChannelList(activity: Activity, params: PaymentInfoRequestParams, callback: Callback<PaymentChannelInfo>) =
        callback.onResult(unsupported)

    override fun getEventsPricing(activity: Activity, params: PaymentInfoRequestParams, callback: Callback<PricingEventInfo>) =
        callback.onResult(unsupported)

    override fun getCountryCode(activity: Activity, callback: Callback<String>) = callback.onResult(unsupported)

    override fun getRebateOptions(activity: Activity, serverId: Long, roleId: Long, locale: Locale, rebateIds: List<String>, callback: Callback<List<RebateOptionItem>>) =
        callback.onResult(unsupported)

    /**
     * A scan reports the same failure; no empty ScanResult is produced.
     */
    override fun scanPurchaseInventory(activity: Activity, serverId: Long, roleId: Long, callback: Callback<ScanResult>) =
        callback.onResult(unsupported)

    /**
     * Purchase callbacks also need a PaymentExtraInfo, and the default one is passed because this
     * method records no transaction.
     */
    override fun purchase(activity: Activity, params: PurchaseRequestParams, callback: PaymentManager.PurchaseCallback) =
        callback.onResult(unsupported, PaymentExtraInfo.default())

    override fun redeem(activity: Activity, rebateCardId: Long?, appId: Long, rebateOptionId: Long, callback: Callback<RedeemInfo>) =
        callback.onResult(unsupported)

    override fun showEmbeddedWindow(activity: Activity, title: String, params: PaymentInfoRequestParams, callback: PaymentManager.PurchaseCallback) =
        callback.onResult(unsupported, PaymentExtraInfo.default())

    override fun loadEventConfigs(activity: Activity, region: String, triggerPull: Boolean, callback: Callback<List<LessIsMoreEvent>>) =
        callback.onResult(unsupported)

    /**
     * Event init reports through onInitResult, the only EventCallback method called here.
     */
    override fun payEventInit(activity: Activity, params: PurchaseRequestParams, callback: PaymentManager.EventCallback) =
        callback.onInitResult(unsupported)

    /**
     * No transaction is ever recorded here, so there is nothing to remove or return.
     */
    override fun finishTransaction(transactionKey: String): TransactionRecord.Record? = null
}
