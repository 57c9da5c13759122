/*
 * Implements the payment mediator for the dummy channel. Any operation not overridden here is left
 * to UnsupportedPaymentMediator. Each network operation launches a coroutine in the activity's
 * lifecycleScope and first obtains the active auth token. It then passes Result values through a
 * chain of when blocks, so any failure skips the remaining steps and goes straight to the
 * callback. payEventInit leads into purchase: it reports the init result, stamps the returned
 * event transaction id on a rebuilt request, and runs purchase with the same callback.
 * showEmbeddedWindow and finishTransaction share transactionMap: the first stores a record under a
 * fresh id, and the second removes and returns it.
 */
package com.ixtefen.sdk.android.payment.dummy

import android.app.Activity
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.lifecycle.lifecycleScope
import com.ixtefen.sdk.android.log.Logger
import com.ixtefen.sdk.android.login.AccountManagerInternal
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.login.obtainActiveToken
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.PaymentError
import com.ixtefen.sdk.android.payment.PaymentManager
import com.ixtefen.sdk.android.payment.PaymentMediatorAPI
import com.ixtefen.sdk.android.payment.PaymentModuleRegistry
import com.ixtefen.sdk.android.payment.TransactionRecord
import com.ixtefen.sdk.android.payment.api.GopPaymentRepository
import com.ixtefen.sdk.android.payment.api.response.EventInitResponse
import com.ixtefen.sdk.android.payment.model.EventInitResult
import com.ixtefen.sdk.android.payment.model.InternalPaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.InternalPurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.LocalizeResult
import com.ixtefen.sdk.android.payment.model.PaymentChannelInfo
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.RebateOptionItem
import com.ixtefen.sdk.android.payment.model.ScanResult
import com.ixtefen.sdk.android.payment.model.TransactionInfo
import com.google.auto.service.AutoService
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AutoService generates the service-loader entry, so ServiceLoader can find this class as a
 * PaymentMediatorAPI implementation.
 */
@AutoService(PaymentMediatorAPI::class)
class DummyPaymentMediator : UnsupportedPaymentMediator() {

    override fun getChannelList(
        activity: Activity,
        params: PaymentInfoRequestParams,
        callback: Callback<PaymentChannelInfo>
    ) {
        // Runs on the main dispatcher, so the callback at the end is invoked on the main thread
        // without a context switch.
        activity.lifecycleScope.launch(Dispatchers.Main) {
            val tokenResult = obtainActiveToken()
            // A token failure is passed through unchanged as the channel-list result, so no
            // repository request is made without a token.
            val channelListResult = when (tokenResult) {
                is Result.Success -> {
                    val authToken = tokenResult.data
                    GopPaymentRepository().getChannelListAsync(
                        authToken,
                        InternalPaymentInfoRequestParams.forDummyChannel(params)
                    )
                }
                is Result.Failure -> tokenResult
            }
            val result: Result<PaymentChannelInfo> = when (channelListResult) {
                is Result.Success -> {
                    // Only channels that offer at least one item are usable
                    val list = channelListResult.data.filter { it.items.isNotEmpty() }
                    // Example: if the server returns two channels and both have empty item lists,
                    // the filtered list is empty. The caller then gets PAYMENT_CHANNEL_NOT_FOUND
                    // rather than an empty success.
                    if (list.isEmpty()) {
                        Result.Failure(PaymentError.Platform.PAYMENT_CHANNEL_NOT_FOUND)
                    } else {
                        // The caller's own request params are returned with the filtered channels,
                        // and localization is marked as not specified.
                        Result.Success(
                            PaymentChannelInfo(
                                params,
                                list,
                                LocalizeResult.NOT_SPECIFIED
                            )
                        )
                    }
                }
                is Result.Failure -> channelListResult
            }

            callback.onResult(result)
        }
    }

    override fun getRebateOptions(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        locale: Locale,
        rebateIds: List<String>,
        callback: Callback<List<RebateOptionItem>>
    ) {
        // Unlike getChannelList, this work runs on MSDKDispatchers.IO. The result is therefore
        // handed back through withContext(Dispatchers.Main) so the callback still runs on the main
        // thread.
        activity.lifecycleScope.launch(MSDKDispatchers.IO) {
            val tokenResult = obtainActiveToken()
            val result: Result<List<RebateOptionItem>> = when (tokenResult) {
                is Result.Success -> {
                    val authToken = tokenResult.data
                    GopPaymentRepository().getRebateOptionsAsync(
                        authToken, serverId, roleId, locale, rebateIds
                    )
                }
                is Result.Failure -> tokenResult
            }
            withContext(Dispatchers.Main) {
                callback.onResult(result)
            }
        }
    }

    override fun payEventInit(
        activity: Activity,
        params: PurchaseRequestParams,
        callback: PaymentManager.EventCallback
    ) {
        // Main.immediate runs the body without re-dispatching when already on the main thread;
        // only the repository call below is moved to IO.
        activity.lifecycleScope.launch(Dispatchers.Main.immediate) {
            val tokenResult = obtainActiveToken()
            val eventInitResult: Result<EventInitResponse> = when (tokenResult) {
                is Result.Success -> {
                    val authToken = tokenResult.data
                    withContext(MSDKDispatchers.IO) {
                        GopPaymentRepository().payEventInitAsync(
                            authToken,
                            InternalPurchaseRequestParams.forDummyChannel(params)
                        )
                    }
                }
                is Result.Failure -> tokenResult
            }

            // On failure only onInitResult fires, and the purchase step and its callback are never
            // reached.
            if (eventInitResult is Result.Failure) {
                callback.onInitResult(eventInitResult)
                return@launch
            } else {
                val eventInitResponse: EventInitResponse =
                    (eventInitResult as Result.Success<EventInitResponse>).data
                // Init success is reported before the purchase starts, so the callback receives
                // its results in order: init first, then purchase.
                callback.onInitResult(Result.Success(EventInitResult(eventInitResponse)))
                // The request is rebuilt, not changed in place, so that it carries the
                // server-issued event transaction id. The same callback goes to purchase, where it
                // serves as the PurchaseCallback.
                val builder = params.newBuilder()
                builder.setEventTxnId(eventInitResponse.eventTransactionId)
                purchase(activity, builder.build(), callback)
            }
        }
    }

    override fun purchase(
        activity: Activity,
        params: PurchaseRequestParams,
        callback: PaymentManager.PurchaseCallback
    ) {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            val tokenResult = obtainActiveToken()
            val eligibleResult: Result<AuthToken> = when (tokenResult) {
                is Result.Success -> {
                    val authToken = tokenResult.data
                    // Eligibility is checked only when a region is given. An empty region skips
                    // the server check and passes the token on as eligible.
                    if (params.region.length > 0) {
                        checkEligibility(params, activity, authToken)
                    } else {
                        Logger.d("region param is empty, skipping eligibility check")
                        Result.Success(authToken)
                    }
                }
                is Result.Failure -> tokenResult
            }
            // Commit runs only with a token that passed or skipped the eligibility step; a Failure
            // from any earlier stage is forwarded as it is.
            val commitResult = when (eligibleResult) {
                is Result.Success -> DummyPaymentAPI.commit(eligibleResult.data, params)
                is Result.Failure -> eligibleResult
            }
            // On success the commit data is wrapped in a TransactionInfo with a fixed first
            // argument.
            val result = when (commitResult) {
                is Result.Success -> Result.Success(TransactionInfo(1, commitResult.data))
                is Result.Failure -> commitResult
            }

            // Every outcome, success or failure, is reported with the same PaymentExtraInfo value.
            callback.onResult(result, PaymentExtraInfo(null, 5))
        }
    }

    override fun scanPurchaseInventory(
        activity: Activity,
        serverId: Long,
        roleId: Long,
        callback: Callback<ScanResult>
    ) {
        // Makes no network call and needs no token. It always reports success with two empty
        // lists, at once on the caller's thread.
        callback.onResult(Result.Success(ScanResult(emptyList(), emptyList())))
    }

    /**
     * On an eligible response it returns the same token, so purchase can pass it straight to
     * commit. An ineligible response becomes PAYMENT_NOT_ELIGIBLE, with the region and the
     * server's reason in the cause message. A repository failure is returned unchanged.
     */
    private suspend fun checkEligibility(
        params: PurchaseRequestParams,
        activity: Activity,
        authToken: AuthToken
    ): Result<AuthToken> {
        val userId = AccountManagerInternal.getGuestUIDIfLogin()

        val eligibilityResult = GopPaymentRepository().requestPurchaseEligibilityAsync(
            authToken,
            userId,
            InternalPurchaseRequestParams.forDummyChannel(params),
            "",
            params.itemId,
            params.topupLimit
        )
        return when (eligibilityResult) {
            is Result.Success -> {
                val response = eligibilityResult.data
                if (response.eligible) {
                    Result.Success(authToken)
                } else {
                    Result.Failure(
                        PaymentError.PAYMENT_NOT_ELIGIBLE
                            .withCauseMessage("Payment not allowed in region: ${params.region}, currency: , reason: ${response.reason}")
                    )
                }
            }
            is Result.Failure -> eligibilityResult
        }
    }

    // Pending embedded-window transactions, keyed by session id
    private val transactionMap = mutableMapOf<String, TransactionRecord.Record>()

    override fun showEmbeddedWindow(
        activity: Activity,
        title: String,
        params: PaymentInfoRequestParams,
        callback: PaymentManager.PurchaseCallback
    ) {
        // Launched without an explicit dispatcher, so the body runs in the context that the scope
        // supplies.
        activity.lifecycleScope.launch {
            val launcher = PaymentModuleRegistry.paymentUILauncher
            // If no UI launcher is registered in PaymentModuleRegistry, the callback fails at once
            // with UNSUPPORTED_OPERATION and the default extra info, and nothing is stored in
            // transactionMap.
            if (launcher == null) {
                callback.onResult(
                    Result.Failure(
                        CommonError.UNSUPPORTED_OPERATION
                            .withCauseMessage("Payment UI module is not found")
                    ),
                    PaymentExtraInfo.default()
                )
                return@launch
            }
            // A random UUID gives each window its own key, so records for separate windows do not
            // overwrite each other.
            val callbackId = UUID.randomUUID().toString()

            // The record, which holds the activity, ids and callback, is stored before
            // launcher.start. It therefore already exists by the time it is looked up through
            // finishTransaction.
            transactionMap[callbackId] = TransactionRecord.Record(
                activity,
                callbackId,
                "",
                params.serverId,
                params.roleId,
                callback
            )

            launcher.start(activity, title, callbackId, params)
        }
    }

    /**
     * Because remove is used, each record can be taken only once. A repeated call or an unknown
     * key returns null.
     */
    override fun finishTransaction(transactionKey: String): TransactionRecord.Record? {
        return transactionMap.remove(transactionKey)
    }
}
