/*
 * Purchases in progress, each waiting for its billing result under a key (for Google Play, the
 * obfuscated account id the purchase is made for), with the last server and role that bought.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import android.content.Context
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.exts.toSha256
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.login.getActiveToken
import com.ixtefen.sdk.android.login.api.LoginError
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo
import com.ixtefen.sdk.android.payment.model.TransactionInfo

class TransactionRecord {

    class Record(
        val activity: Activity,
        val key: String,
        val itemId: String,
        val serverId: Long,
        val roleId: Long,
        private val callback: PaymentManager.PurchaseCallback,
    ) {
        /** The last payment step reached, reported with the result. */
        @Volatile
        var paymentStep = 0

        fun notifyCallback(result: Result<TransactionInfo>) {
            callback.onResult(result, PaymentExtraInfo(key, paymentStep))
        }
    }

    data class LastUserInfo(val serverId: String, val roleId: String)

    private val records = LinkedHashMap<String, Record>()

    private val prefs by lazy { MSDK.application.getSharedPreferences("msdk_payment_transaction", Context.MODE_PRIVATE) }

    /** Records a purchase under its key, replacing an older one, and remembers its server and role. */
    @Synchronized
    fun addTransaction(record: Record) {
        records.remove(record.key)
        records[record.key] = record
        updateLastUserInfo(record.serverId, record.roleId)
    }

    fun updateLastUserInfo(serverId: Long, roleId: Long) {
        prefs.edit().putString("server_id", serverId.toString()).putString("role_id", roleId.toString()).apply()
    }

    fun getLastUserInfo() = LastUserInfo(prefs.getString("server_id", "").orEmpty(), prefs.getString("role_id", "").orEmpty())

    @Synchronized
    fun latestTransaction(): Record? = records.values.lastOrNull()

    @Synchronized
    fun getPurchaseTransactionRecord(key: String): Record? = records[key]

    @Synchronized
    fun finishTransaction(key: String): Record? = records.remove(key)

    @Synchronized
    fun updatePaymentStep(key: String?, step: Int) {
        records[key ?: return]?.paymentStep = step
    }

    /**
     * The id Google Play keeps with a purchase for the signed-in account: a one-way hash of its open id.
     */
    fun generateObfuscatedAccountId(): Result<String> {
        val openId = getActiveToken()?.openId
        if (openId.isNullOrEmpty()) return Result.Failure(LoginError.INVALID_TOKEN.withCauseMessage("No signed-in account"))
        return Result.Success(openId.toSha256().joinToString("") { "%02x".format(it) })
    }
}
