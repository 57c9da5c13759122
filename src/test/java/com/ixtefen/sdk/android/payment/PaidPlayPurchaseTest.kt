/*
 * Runs PaymentManager.purchase through the Google Play path, with BillingClient.launchBillingFlow
 * replaced by a shadow. The shadow puts a purchase into StandInStore's owned list and reports it
 * to the billing client's listener on the main looper. buy starts a purchase and waits on
 * LoginHost until the purchase callback has given back its result and extra info. The test logs
 * in, turns off the test channel and registers two products, then buys once paid and twice
 * pending. PaidPlay.state is shared between the test and the shadow, so it has to be set before
 * each buy.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.StandInStore
import com.ixtefen.sdk.android.Result
import com.ixtefen.server.PaidPaymentServer
import com.ixtefen.sdk.android.login.AccountManager
import com.ixtefen.sdk.android.login.AccountManagerInternal
import com.ixtefen.sdk.android.login.LoginHost
import com.ixtefen.sdk.android.login.ui.LoginProxyActivity
import com.ixtefen.sdk.android.payment.model.Denomination
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.TransactionInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Job 6: the Google Play flow after Play's purchase screen. Here, and only here, the test makes Play take the
 * payment: its shadow of the billing stand-in answers the purchase screen with a purchase in the state the test
 * sets, made out to the account and profile the SDK asked for; the payment server is made paid (PaidPaymentServer).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PaidPlayPurchaseTest.PaidPlay::class, PaidPaymentServer::class], instrumentedPackages = ["com.android.billingclient.api.", "com.ixtefen.server.PaymentServer"])
class PaidPlayPurchaseTest {
    @Implements(BillingClient::class)
    class PaidPlay {
        /**
         * Robolectric injects the BillingClient being shadowed here, which lets the shadow read
         * that client's private listener.
         */
        @RealObject
        lateinit var client: BillingClient

        @Implementation
        fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
            // Only the first product of the flow params is used; any further entries are ignored.
            val id = params.productDetailsParamsList[0].productDetails.productId
            // The order id and token are built from the product id, so gem_60 gives orderId
            // GPA.gem_60 and token t-gem_60. The account and profile ids are copied from the flow
            // params, so the purchase names the account the SDK asked for. The signature is empty.
            val purchase = Purchase(
                """{"orderId":"GPA.$id","productId":"$id","purchaseState":$state,"purchaseToken":"t-$id",""" +
                    """"obfuscatedAccountId":"${params.obfuscatedAccountId}","obfuscatedProfileId":"${params.obfuscatedProfileId}"}""",
                "",
            )
            // The purchase stays owned until the SDK consumes it, which is what the test reads
            // from StandInStore.owned() after each buy.
            StandInStore.owned() += purchase
            // The listener is read by reflection from BillingClient's private field;
            // getDeclaredField throws NoSuchFieldException if that field is not there.
            val listener = BillingClient::class.java.getDeclaredField("listener").apply { isAccessible = true }.get(client) as PurchasesUpdatedListener
            // Posting the update means it reaches the SDK only after launchBillingFlow has
            // returned, and only once the main looper runs.
            Handler(Looper.getMainLooper()).post {
                listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), listOf(purchase))
            }
            // OK here only answers the opening of the purchase screen; the purchase itself arrives
            // through the listener.
            return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        }

        /**
         * Robolectric creates shadow instances itself, so the test passes the state through this
         * companion. The value stays in force for every later buy until the test changes it.
         */
        companion object {
            /** Play's purchase state for the next purchase: 0 paid, 4 pending. */
            var state = 0
        }
    }

    /**
     * Every purchase uses server 7, role 9 and game data "g". The callback stores its result and
     * extra info as one pair in answer.
     */
    private fun buy(game: Activity, id: String): Pair<Result<TransactionInfo>, PaymentExtraInfo> {
        var answer: Pair<Result<TransactionInfo>, PaymentExtraInfo>? = null
        PaymentManager.purchase(game, PurchaseRequestParams.Builder(Denomination(itemId = id)).setServerId(7).setRoleId(9).setGameData("g").build(),
            object : PaymentManager.PurchaseCallback {
                override fun onResult(result: Result<TransactionInfo>, extraInfo: PaymentExtraInfo) {
                    answer = result to extraInfo
                }
            })
        // answer!! below throws a NullPointerException if waitFor returns before the callback has
        // run.
        LoginHost.waitFor { answer != null }
        return answer!!
    }

    @Test
    fun paidPurchaseIsCommittedAndConsumedPendingOneWaitsForItsInterval() {
        // The active session and the store's products and owned purchases are shared between
        // tests, so they are reset first.
        AccountManagerInternal.setActiveSession(null)
        StandInStore.clear()
        val game = LoginHost.start()
        var logins = 0
        // The test goes on only after the login callback has run twice.
        AccountManager(game).login(4) { _, _ -> logins++ }
        LoginHost.launched(game, LoginProxyActivity::class.java)
        LoginHost.waitFor { logins == 2 }
        // With the test channel off, purchases go to Google Play through BillingClient, and so
        // through PaidPlay.
        PaymentManager.isTestChannel = false
        // Both products carry the same price JSON. gem_60 is bought paid and gem_300 pending.
        for (id in listOf("gem_60", "gem_300")) StandInStore.addProduct(
            ProductDetails("""{"productId":"$id","type":"inapp","oneTimePurchaseOfferDetails":{"formattedPrice":"1.99","priceAmountMicros":1990000,"priceCurrencyCode":"USD"}}"""),
        )

        PaidPlay.state = 0
        val (paid, extra) = buy(game, "gem_60")
        assertEquals("gem_60", paid.unwrap()!!.itemName)
        assertEquals(7, extra.paymentStep) // committed, then consumed
        // An empty owned list shows that the paid purchase was consumed after it was committed.
        assertTrue(StandInStore.owned().isEmpty())

        // pending at Play: the server keeps it pending (code 3), it stays owned, and is not committed again
        // within the commit interval
        PaidPlay.state = 4
        assertEquals(PaymentError.PENDING_TRANSACTION, buy(game, "gem_300").first.getErrorInfo())
        // The pending purchase is not consumed, so it is the only owned one.
        assertEquals(1, StandInStore.owned().size)
        // Emptying the list means that the second gem_300 buy sees no owned purchase left from the
        // first.
        StandInStore.owned().clear()
        val (again, _) = buy(game, "gem_300")
        // The cause is read with !!, so a missing error or cause fails with a NullPointerException
        // rather than an assertion message.
        assertEquals("In commit interval", again.getErrorInfo()!!.cause.message)
    }
}
