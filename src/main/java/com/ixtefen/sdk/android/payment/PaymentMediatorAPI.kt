/*
 * What a payment channel does for PaymentManager. Implementations are found through ServiceLoader
 * (META-INF/services); PaymentModuleRegistry picks the test channel's DummyPaymentMediator only when
 * isTestChannel is set.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.payment.model.AppItem
import com.ixtefen.sdk.android.payment.model.LessIsMoreEvent
import com.ixtefen.sdk.android.payment.model.PaymentChannelInfo
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.PricingEventInfo
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.RebateOptionItem
import com.ixtefen.sdk.android.payment.model.RedeemInfo
import com.ixtefen.sdk.android.payment.model.ScanResult
import java.util.Locale

/**
 * Every method except finishTransaction answers through its callback rather than a return value.
 * UnsupportedPaymentMediator is the fallback: it answers each call with UNSUPPORTED_OPERATION and
 * returns null from finishTransaction.
 */
interface PaymentMediatorAPI {
    fun getAppItems(activity: Activity, serverId: Long, roleId: Long, locale: Locale, itemIds: List<String>, callback: Callback<List<AppItem>>)

    fun getChannelList(activity: Activity, params: PaymentInfoRequestParams, callback: Callback<PaymentChannelInfo>)

    fun getEventsPricing(activity: Activity, params: PaymentInfoRequestParams, callback: Callback<PricingEventInfo>)

    fun getCountryCode(activity: Activity, callback: Callback<String>)

    fun getRebateOptions(activity: Activity, serverId: Long, roleId: Long, locale: Locale, rebateIds: List<String>, callback: Callback<List<RebateOptionItem>>)

    fun scanPurchaseInventory(activity: Activity, serverId: Long, roleId: Long, callback: Callback<ScanResult>)

    /**
     * Unlike Callback, PurchaseCallback also receives a PaymentExtraInfo; TransactionRecord.Record
     * fills it with the record's key and its last payment step.
     */
    fun purchase(activity: Activity, params: PurchaseRequestParams, callback: PaymentManager.PurchaseCallback)

    /**
     * rebateCardId may be null; the repository's redeemAsync leaves a null card id out of the form
     * it posts.
     */
    fun redeem(activity: Activity, rebateCardId: Long?, appId: Long, rebateOptionId: Long, callback: Callback<RedeemInfo>)

    fun showEmbeddedWindow(activity: Activity, title: String, params: PaymentInfoRequestParams, callback: PaymentManager.PurchaseCallback)

    /**
     * region and triggerPull match the user_region and trigger_pull fields that the repository's
     * less-is-more request sends.
     */
    fun loadEventConfigs(activity: Activity, region: String, triggerPull: Boolean, callback: Callback<List<LessIsMoreEvent>>)

    /**
     * Answers through EventCallback.onInitResult, not onResult.
     */
    fun payEventInit(activity: Activity, params: PurchaseRequestParams, callback: PaymentManager.EventCallback)

    /**
     * The record type is TransactionRecord's, whose own finishTransaction removes the record under
     * the key and returns it, or returns null when there is none.
     */
    fun finishTransaction(transactionKey: String): TransactionRecord.Record?
}
