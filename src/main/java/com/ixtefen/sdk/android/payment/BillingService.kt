/*
 * A store's billing as the payment mediator uses it: prices, purchases, inventory and country.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.payment.model.PaymentChannel
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.ScanResult

/**
 * The payment mediator's view of the store billing; each suspend call reports success or failure
 * as a Result.
 */
internal interface BillingService {
    suspend fun getCountryCode(): Result<String>

    suspend fun localizeProductPrice(activity: Activity, channels: List<PaymentChannel>): Result<List<PaymentChannel>>

    /**
     * The mediator calls this once per purchase result, with the error's code or 0 when the result
     * carries none.
     */
    fun onTransactionFinish(finishCode: Int)

    /**
     * A Failure means the purchase did not start; the mediator then drops its record. The
     * purchase's outcome arrives later through callback.
     */
    suspend fun purchase(
        activity: Activity,
        skuId: String,
        token: AuthToken,
        params: PurchaseRequestParams,
        callback: PaymentManager.PurchaseCallback,
    ): Result<String>

    suspend fun scanPurchaseInventory(activity: Activity, authToken: AuthToken): Result<ScanResult>
}
