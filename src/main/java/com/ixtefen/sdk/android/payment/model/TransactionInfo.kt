/*
 * Results of purchases and scans, built from the payment server's commit answer.
 */
package com.ixtefen.sdk.android.payment.model

import com.ixtefen.sdk.android.payment.api.response.CommitPaymentResponse

/**
 * A committed purchase: how many were bought and what the server committed.
 */
class TransactionInfo internal constructor(val quantity: Int, commit: CommitPaymentResponse) {
    val itemName: String = commit.itemName
    val itemIconUrl: String = commit.itemIconUrl
    val transactionId: String = commit.commitTxnId
    val appPointAmount: Int = commit.appPointAmount
    val rebateCardId: Long = commit.rebateCardId
    val remainingDays: Int = commit.remainingDays
    val isFree: Boolean = commit.isFree
}

/**
 * Extra information on a purchase result: the transaction's key, if any, and the last payment step reached.
 */
data class PaymentExtraInfo(val transactionKey: String?, val paymentStep: Int) {
    companion object {
        @JvmStatic
        fun default() = PaymentExtraInfo(null, 0)
    }
}

/**
 * An owned purchase committed by an inventory scan.
 */
class PurchasedItemInfo internal constructor(val itemSku: String, commit: CommitPaymentResponse) {
    val transactionId: String = commit.commitTxnId
}

data class ScanResult(val succeedPurchases: List<PurchasedItemInfo>, val failedPurchases: List<ConsumptionFailure>)
