/*
 * Keeps one Google Play billing client connected on demand and closes it lazily.
 * awaitConnectedBillingClient runs on the main dispatcher and first cancels any pending close. It
 * then loops through establishConnection, which reacts to the client's connection state and calls
 * connect for retried startConnection attempts, all within a ten-second limit. close schedules
 * endConnection fifteen seconds later, so quick reuse keeps the same connection open.
 */
package com.ixtefen.sdk.android.payment

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.log.Logger
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class BillingServiceConnection private constructor(private val onPurchaseUpdate: PurchasesUpdatedListener) {

    /**
     * Holds the latest startConnection result. It is read only to build the failure message after
     * a timeout, and it is null if no attempt ran.
     */
    private var billingResult: BillingResult? = null
    private var client: GoogleBillingClientAPI = createBillingClient()
    private var closeConnectionJob: Job? = null

    private fun cancelExistingConnectionTerminationJob() {
        closeConnectionJob?.let {
            it.cancel()
            closeConnectionJob = null
            Logger.i("cancel delayed connection terminate action $it")
        }
    }

    private suspend fun connect() {
        Logger.i("establishing connection")
        var retry = CONNECTION_RETRY_COUNT
        // Makes up to five attempts. After failures one to four it waits 500 * (5 - retry) ms,
        // which is 500, 1000, 1500, then 2000 ms. Running out of attempts just returns, which
        // leaves establishConnection to check the state again.
        while (retry-- > 0) {
            val result = client.startConnection()
            billingResult = result
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                return
            }
            result.debugMessage
                ?.takeUnless { it.isEmpty() }
                ?.let(Logger::i)
            // wait a little longer after each failed attempt, but not after the last one
            if (retry > 0) {
                delay(500L * (CONNECTION_RETRY_COUNT - retry))
            }
        }
    }

    private fun createBillingClient(): GoogleBillingClientAPI {
        Logger.i("creating new BillingClient instance")
        return AutoRetryBillingClient.create(onPurchaseUpdate)
    }

    private suspend fun establishConnection() {
        // The loop returns only on CONNECTED, so it relies on the caller's ten-second timeout to
        // stop it.
        do {
            when (client.connectionState) {
                BillingClient.ConnectionState.CONNECTED -> {
                    return
                }

                BillingClient.ConnectionState.CONNECTING -> {
                    delay(100)
                }

                BillingClient.ConnectionState.DISCONNECTED -> {
                    connect()
                }

                BillingClient.ConnectionState.CLOSED -> {
                    // The client is replaced rather than reconnected, and the next pass sees the
                    // new client's state.
                    client = createBillingClient()
                }

                else -> {
                    connect()
                }
            }
        } while (true)
    }

    internal suspend fun awaitConnectedBillingClient(): Result<GoogleBillingClientAPI> =
        withContext(Dispatchers.Main.immediate) {
            withTimeoutOrNull(TimeUnit.SECONDS.toMillis(10)) {
                // A pending close is cancelled first, so the client is not ended just after being
                // handed out.
                cancelExistingConnectionTerminationJob()
                establishConnection()
                Result.Success(client)
            } ?: Result.Failure(
                PaymentError.CONNECT_BILLING_SERVICE_FAILED.withCauseMessage(
                    billingResult.toString()
                )
            )
        }

    fun close() {
        GlobalScope.launch(Dispatchers.Main.immediate) {
            // While a close is already pending, further calls do not restart the fifteen-second
            // wait.
            if (closeConnectionJob?.isActive == true) {
                return@launch
            }
            closeConnectionJob = launch(Dispatchers.Main.immediate) {
                delay(TimeUnit.SECONDS.toMillis(15))
                Logger.i("terminating connection ${closeConnectionJob?.toString().orEmpty()}")
                client.endConnection()
                closeConnectionJob = null
            }
            Logger.i("trigger delayed billing connection termination ${closeConnectionJob?.toString().orEmpty()}")
        }
    }

    companion object {
        private const val CONNECTION_RETRY_COUNT = 5
        fun create(onPurchaseUpdate: PurchasesUpdatedListener) =
            BillingServiceConnection(onPurchaseUpdate)
    }
}
