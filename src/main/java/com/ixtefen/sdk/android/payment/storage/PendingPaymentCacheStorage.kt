/*
 * When each pending Google Play purchase (by purchase token) was last committed, so that a pending
 * purchase is committed again only once the interval has passed.
 */
package com.ixtefen.sdk.android.payment.storage

import android.content.Context
import com.ixtefen.sdk.android.MSDK
import java.util.concurrent.TimeUnit

internal class PendingPaymentCacheStorage {
    private val prefs by lazy { MSDK.application.getSharedPreferences("msdk_pending_payment", Context.MODE_PRIVATE) }

    fun updatePendingCommitTime(purchaseToken: String) {
        prefs.edit().putLong(purchaseToken, System.currentTimeMillis()).apply()
    }

    fun needCommitPending(purchaseToken: String): Boolean =
        System.currentTimeMillis() - prefs.getLong(purchaseToken, 0L) >= COMMIT_INTERVAL_MS

    companion object {
        val COMMIT_INTERVAL_MS = TimeUnit.MINUTES.toMillis(10)
    }
}
