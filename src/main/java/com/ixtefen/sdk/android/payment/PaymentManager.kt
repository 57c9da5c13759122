/*
 * Exposes the payment module's public, Java-callable entry points and forwards each one to a
 * PaymentMediatorAPI that is looked up in PaymentModuleRegistry on every call, so a change to
 * isTestChannel affects the next call. Each method first asks an obtainMediator overload for the
 * mediator. On success, the arguments and callback go straight through. On failure, the registry's
 * error is sent to the callback from a coroutine on Dispatchers.Main.immediate, and the null
 * return skips the safe call. The overload is picked by the callback's static type, and
 * payEventInit and the redeem ID check report their own failures.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.payment.model.AppItem
import com.ixtefen.sdk.android.payment.model.EventInitResult
import com.ixtefen.sdk.android.payment.model.LessIsMoreEvent
import com.ixtefen.sdk.android.payment.model.PaymentChannelInfo
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.PricingEventInfo
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.RebateOptionItem
import com.ixtefen.sdk.android.payment.model.RedeemInfo
import com.ixtefen.sdk.android.payment.model.ScanResult
import com.ixtefen.sdk.android.payment.model.TransactionInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * The `PaymentManager` object serves as the entry point for payment-related operations.
 *
 * Every call is forwarded to the [PaymentMediatorAPI] provided by the [PaymentModuleRegistry].
 * If no mediator is available, the failure is delivered to the given callback on the main thread.
 *
 * ## Core Functionalities:
 *
 * -   **Purchase**:
 *     -   [purchase]: For direct payment flows.
 *     -   [showPurchasePage]: To display the embedded purchase page.
 *     -   [payEventInit]: To initialize a payment event.
 *
 * -   **Redeem**:
 *     -   [redeem]: To redeem a specific rebate card.
 *     -   [redeemAll]: To redeem all available rebates.
 *
 * -   **Pricing & Information**:
 *     -   [getAppItems]: Retrieve information about in-game items.
 *     -   [getEventsPricing]: Get pricing of events.
 *     -   [getChannelList]: Fetch a list of available payment channels.
 *     -   [getPaymentCountryCode]: Obtain the payment country code.
 *     -   [getRebateOptions]: Get a list of available rebate options.
 *
 * -   **Purchase Inventory**:
 *     -   [scanPurchaseInventory]: Scan the user's purchase inventory.
 *
 * -   **Less is More**:
 *     -   [loadEventConfigs]: Fetch configurations of "Less is More" events.
 */
object PaymentManager {

    /**
     * Represents all items.
     */
    const val ALL_ITEMS = -1L

    /**
     * Represents non-rebate items.
     */
    const val NON_REBATE_ITEMS = 0L

    /**
     * Retrieves a list of in-game items.
     *
     * @param activity The current [Activity].
     * @param appId The application ID.
     * @param channelId The channel ID.
     * @param locale The current user's [Locale].
     * @param itemIds A list of item IDs.
     * @param callback A [Callback] to be invoked with the [Result] of the operation.
     */
    @JvmStatic
    fun getAppItems(activity: Activity, appId: Long, channelId: Long, locale: Locale, itemIds: List<String>, callback: Callback<List<AppItem>>) {
        // Arguments reach the mediator unchanged and nothing is validated here, so an empty
        // itemIds list is passed on as it is.
        obtainMediator(activity, callback)?.getAppItems(activity, appId, channelId, locale, itemIds, callback)
    }

    /**
     * Retrieves information about available payment channels.
     *
     * @param activity The current [Activity].
     * @param params The [PaymentInfoRequestParams] of the request.
     * @param callback A [Callback] to be invoked with the [Result] of the operation.
     */
    @JvmStatic
    fun getChannelList(activity: Activity, params: PaymentInfoRequestParams, callback: Callback<PaymentChannelInfo>) {
        // Same forwarding pattern as getAppItems: when obtainMediator returns null, the mediator
        // call is skipped because the failure has already been scheduled on the callback.
        obtainMediator(activity, callback)?.getChannelList(activity, params, callback)
    }

    /**
     * Retrieves pricing information of events.
     *
     * @param activity The current [Activity].
     * @param params The [PaymentInfoRequestParams] of the request.
     * @param callback A [Callback] to be invoked with the [Result] of the operation.
     */
    @JvmStatic
    fun getEventsPricing(activity: Activity, params: PaymentInfoRequestParams, callback: Callback<PricingEventInfo>) {
        // Uses the same request-params type as getChannelList and showPurchasePage, but the result
        // is a PricingEventInfo from the mediator's getEventsPricing.
        obtainMediator(activity, callback)?.getEventsPricing(activity, params, callback)
    }

    /**
     * Retrieves the payment country code.
     *
     * @param activity The current [Activity].
     * @param callback A [Callback] to be invoked with the [Result] of the operation.
     */
    @JvmStatic
    fun getPaymentCountryCode(activity: Activity, callback: Callback<String>) {
        // The public name differs from the mediator method it reaches, since getPaymentCountryCode
        // forwards to getCountryCode.
        obtainMediator(activity, callback)?.getCountryCode(activity, callback)
    }

    /**
     * Retrieves a list of available rebate options.
     *
     * @param activity The current [Activity].
     * @param appId The application ID.
     * @param channelId The channel ID.
     * @param locale The current user's [Locale].
     * @param rebateIds A list of rebate IDs.
     * @param callback A [Callback] to be invoked with the [Result] of the operation.
     */
    @JvmStatic
    fun getRebateOptions(activity: Activity, appId: Long, channelId: Long, locale: Locale, rebateIds: List<String>, callback: Callback<List<RebateOptionItem>>) {
        // Mirrors getAppItems, with rebate IDs in place of item IDs. The list reaches the mediator
        // unchanged.
        obtainMediator(activity, callback)?.getRebateOptions(activity, appId, channelId, locale, rebateIds, callback)
    }

    /**
     * Scans the user's purchase inventory.
     *
     * @param activity The current [Activity].
     * @param appId The application ID.
     * @param channelId The channel ID.
     * @param callback A [Callback] to be invoked with the [Result] of the operation.
     */
    @JvmStatic
    fun scanPurchaseInventory(activity: Activity, appId: Long, channelId: Long, callback: Callback<ScanResult>) {
        // Unlike the item and rebate lookups, no locale is taken here, so only the app and channel
        // IDs reach the mediator.
        obtainMediator(activity, callback)?.scanPurchaseInventory(activity, appId, channelId, callback)
    }

    /**
     * Initiates the purchase flow.
     *
     * @param activity The current [Activity].
     * @param params A [PurchaseRequestParams] object containing the details of the purchase.
     * @param callback A [PurchaseCallback] to be invoked with the result of the operation.
     */
    @JvmStatic
    fun purchase(activity: Activity, params: PurchaseRequestParams, callback: PurchaseCallback) {
        // Because callback is a PurchaseCallback, this resolves to the obtainMediator overload
        // that reports a missing mediator through onResult(result, PaymentExtraInfo.default()).
        obtainMediator(activity, callback)?.purchase(activity, params, callback)
    }

    /**
     * Redeems a specific rebate card for the user.
     *
     * @param activity The current [Activity].
     * @param rebateCardId The identifier of the rebate card to be redeemed. This must be greater than zero.
     * @param appId The application ID associated with the redemption.
     * @param rebateOptionId The ID of the rebate option being redeemed.
     * @param callback A [Callback] that will be invoked with the result of the redemption.
     */
    @JvmStatic
    fun redeem(activity: Activity, rebateCardId: Long, appId: Long, rebateOptionId: Long, callback: Callback<RedeemInfo>) {
        // The card ID is checked before the mediator is looked up. Values such as 0 or -5
        // therefore fail with INVALID_PARAMETERS even when no mediator is installed, and this
        // method only ever hands the mediator a positive card ID.
        if (rebateCardId <= 0L) {
            // Dispatchers.Main.immediate runs the block at once when the caller is already on the
            // main thread and otherwise dispatches it to the main thread. This matches how a
            // missing mediator is reported.
            activity.lifecycleScope.launch(Dispatchers.Main.immediate) {
                val e = CommonError.INVALID_PARAMETERS.withCauseMessage(
                    "rebateCardId must be greater than 0",
                )
                callback.onResult(Result.Failure(e))
            }
            // Returning here keeps the mediator from also being called after the failure was
            // scheduled, so this method reports to the callback only once.
            return
        }

        obtainMediator(activity, callback)?.redeem(activity, rebateCardId, appId, rebateOptionId, callback)
    }

    /**
     * Redeems all available rebates for the user.
     *
     * @param activity The current [Activity].
     * @param appId The application ID associated with the redemption.
     * @param rebateId The ID of the rebate to be redeemed.
     * @param callback A [Callback] that will be invoked with the result of the redemption.
     */
    @JvmStatic
    fun redeemAll(activity: Activity, appId: Long, rebateId: Long, callback: Callback<RedeemInfo>) {
        // Shares the mediator's redeem method with redeem, but passes null where redeem passes a
        // checked positive card ID. The rebateId argument fills the rebateOptionId position.
        obtainMediator(activity, callback)?.redeem(activity, null, appId, rebateId, callback)
    }

    /**
     * Displays the embedded purchase page.
     *
     * @param activity The current [Activity].
     * @param virtualCurrencyName The name of the virtual currency shown on the page.
     * @param params The [PaymentInfoRequestParams] of the request.
     * @param callback A [PurchaseCallback] to be invoked with the [Result] of the operation.
     */
    @JvmStatic
    fun showPurchasePage(activity: Activity, virtualCurrencyName: String, params: PaymentInfoRequestParams, callback: PurchaseCallback) {
        // The page is shown through the mediator's showEmbeddedWindow. Because the callback is a
        // PurchaseCallback, a missing mediator is reported with PaymentExtraInfo.default().
        obtainMediator(activity, callback)?.showEmbeddedWindow(activity, virtualCurrencyName, params, callback)
    }

    /**
     * Loads the configurations of "Less is More" events.
     *
     * @param activity The current [Activity].
     * @param region The region for which to load the events. Defaults to an empty string.
     * @param triggerPull Flag passed on to the mediator.
     * @param callback A [Callback] to be invoked with the [Result] of the operation.
     */
    @JvmStatic
    @JvmOverloads
    fun loadEventConfigs(activity: Activity, region: String = "", triggerPull: Boolean, callback: Callback<List<LessIsMoreEvent>>) {
        // With @JvmOverloads, Java also sees an overload without region. Because region is not the
        // last parameter, Kotlin callers who leave it out must pass triggerPull by name.
        obtainMediator(activity, callback)?.loadEventConfigs(activity, region, triggerPull, callback)
    }

    /**
     * Whether the test channel (dummy payment mediator) is used.
     */
    @JvmStatic
    var isTestChannel: Boolean
        /**
         * Java sees this getter as isTestChannelEnabled() instead of the default generated name.
         */
        @JvmName("isTestChannelEnabled")
        get() = PaymentModuleRegistry.isTestChannel
        set(value) {
            // No state is kept in PaymentManager. The flag lives in PaymentModuleRegistry, whose
            // paymentMediator getter compares it with the cached mediator and loads a matching one
            // on the next lookup.
            PaymentModuleRegistry.isTestChannel = value
        }

    /**
     * Retrieves a [PaymentMediatorAPI] instance from the [PaymentModuleRegistry].
     *
     * If no mediator is available, the failure is passed to [callback] on the main thread.
     *
     * @param activity The current [Activity].
     * @param callback A [PurchaseCallback] to be invoked with the failure if the mediator is not found.
     * @return The [PaymentMediatorAPI] instance if found, otherwise `null`.
     */
    private fun obtainMediator(activity: Activity, callback: PurchaseCallback): PaymentMediatorAPI? {
        // The registry is read on every call rather than the mediator being held here, so a
        // changed test-channel flag is picked up, and so is a retry after an earlier failure.
        return when (val result = PaymentModuleRegistry.paymentMediator) {
            is Result.Success -> result.data
            is Result.Failure -> {
                // Off the main thread, the failure is dispatched while this method has already
                // returned null. Callers must not assume the callback has run by the time
                // obtainMediator returns.
                activity.lifecycleScope.launch(Dispatchers.Main.immediate) {
                    // PurchaseCallback always takes extra info alongside the result. With no
                    // transaction behind this failure, PaymentExtraInfo.default() fills that
                    // argument.
                    callback.onResult(result, PaymentExtraInfo.default())
                }
                null
            }
        }
    }

    /**
     * Retrieves a [PaymentMediatorAPI] instance from the [PaymentModuleRegistry].
     *
     * If no mediator is available, the failure is passed to [callback] on the main thread.
     *
     * @param R The type of the result expected by the callback.
     * @param activity The current [Activity].
     * @param callback A [Callback] to be invoked with the failure if the mediator is not found.
     * @return The [PaymentMediatorAPI] instance if found, otherwise `null`.
     */
    private fun <R> obtainMediator(activity: Activity, callback: Callback<R>): PaymentMediatorAPI? {
        // Generic counterpart of the overload above for any Callback<R>. R is whatever the calling
        // method's callback expects, and the registry's Failure is passed to it as that result.
        return when (val result = PaymentModuleRegistry.paymentMediator) {
            is Result.Success -> result.data
            is Result.Failure -> {
                activity.lifecycleScope.launch(Dispatchers.Main.immediate) {
                    // Only the one-argument onResult is called here, with no extra info, unlike
                    // the PurchaseCallback overload.
                    callback.onResult(result)
                }
                null
            }
        }
    }

    /**
     * Initializes a payment event.
     *
     * If no mediator is available, the failure is passed to [EventCallback.onInitResult] directly.
     *
     * @param activity The current [Activity].
     * @param params The [PurchaseRequestParams] for the purchase.
     * @param callback An [EventCallback] to be invoked with the [Result] of the initialization.
     */
    @JvmStatic
    fun payEventInit(activity: Activity, params: PurchaseRequestParams, callback: EventCallback) {
        // No coroutine is used here. A missing mediator is reported through onInitResult
        // synchronously on the caller's thread, and the inherited onResult is not called for it.
        when (val result = PaymentModuleRegistry.paymentMediator) {
            is Result.Success -> result.data.payEventInit(activity, params, callback)
            is Result.Failure -> callback.onInitResult(result)
        }
    }

    /**
     * Callback for payment event initialization. Extends [PurchaseCallback] with the initialization result.
     */
    interface EventCallback : PurchaseCallback {
        /**
         * The [Result] of the payment event initialization.
         *
         * @param result A [Result] object containing an [EventInitResult] or an [MSDKError].
         */
        fun onInitResult(result: Result<EventInitResult>)
    }

    /**
     * Callback to receive the result of a payment-related MSDK function call.
     */
    interface PurchaseCallback {
        /**
         * The [Result] container for payment function calls.
         * Refer to [PaymentMediatorAPI.purchase] API.
         *
         * @param result A [Result] object containing an [TransactionInfo] or an [MSDKError].
         * @param extraInfo A [PaymentExtraInfo] object with additional information of the transaction.
         */
        fun onResult(result: Result<TransactionInfo>, extraInfo: PaymentExtraInfo)
    }
}
