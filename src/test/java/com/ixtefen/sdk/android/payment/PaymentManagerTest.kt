/*
 * Calls PaymentManager's public API as a game would and checks the results: channel lists,
 * purchases, the purchase page, event pricing and configs, rebates, redemption, country code, app
 * items and inventory scans. setUp clears the session and StandInStore, starts a host activity and
 * logs in before each test. await turns any callback call into a Result by waiting on LoginHost
 * until the callback fires. Tests that add PaidPaymentServer as a shadow get a server that accepts
 * commits; the others use PaymentServer as it is, and there the test channel's commit is refused.
 * isTestChannel is a shared switch that each test sets before its first payment call.
 */
package com.ixtefen.sdk.android.payment

import android.app.Activity
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.StandInStore
import com.ixtefen.sdk.android.Callback
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.login.AccountManager
import com.ixtefen.sdk.android.login.AccountManagerInternal
import com.ixtefen.sdk.android.login.LoginHost
import com.ixtefen.sdk.android.login.ui.LoginProxyActivity
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.model.MSDKError
import com.ixtefen.sdk.android.payment.model.Denomination
import com.ixtefen.sdk.android.payment.model.LessIsMoreEvent
import com.ixtefen.sdk.android.payment.model.LocalizeResult
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.ScanResult
import com.ixtefen.sdk.android.payment.model.TransactionInfo
import com.ixtefen.sdk.android.payment.ui.PurchasePageActivity
import com.ixtefen.sdk.android.R
import android.widget.ListView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import com.ixtefen.server.PaidPaymentServer
import com.ixtefen.server.PaymentServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Locale

/** Jobs 1-6 through PaymentManager, as the game's pay module calls it, against the payment-server and billing stand-ins. */
@RunWith(RobolectricTestRunner::class)
class PaymentManagerTest {
    /**
     * The host activity started in setUp, passed to every PaymentManager call and used to read
     * which activities were started.
     */
    private lateinit var game: Activity

    @Before
    fun setUp() {
        // The session and the store are shared across tests, so each test starts with neither.
        AccountManagerInternal.setActiveSession(null)
        StandInStore.clear()
        game = LoginHost.start()
        var logins = 0
        AccountManager(game).login(4) { _, _ -> logins++ }
        LoginHost.launched(game, LoginProxyActivity::class.java)
        // Each test starts only after the login callback has run twice, so every payment call is
        // made with a session set.
        LoginHost.waitFor { logins == 2 }
    }

    /**
     * The lambda passed to call stores the result. If waitFor returns before the callback fires,
     * result!! throws a NullPointerException.
     */
    private fun <T> await(call: (Callback<T>) -> Unit): Result<T> {
        var result: Result<T>? = null
        call { result = it }
        LoginHost.waitFor { result != null }
        return result!!
    }

    /**
     * Adapts PurchaseCallback to the Callback that await expects. The extra info is dropped, so
     * tests that need paymentStep use their own helper.
     */
    private fun purchase(params: PurchaseRequestParams): Result<TransactionInfo> = await { cb ->
        PaymentManager.purchase(game, params, object : PaymentManager.PurchaseCallback {
            override fun onResult(result: Result<TransactionInfo>, extraInfo: PaymentExtraInfo) = cb.onResult(result)
        })
    }

    private fun error(result: Result<*>): MSDKError? = result.getErrorInfo()

    /**
     * Carries only an item id; region, server, role and top-up limit are added per test through
     * the builder.
     */
    private val gem = Denomination(itemId = "gem_60")

    @Test
    @Config(shadows = [PaidPaymentServer::class], instrumentedPackages = ["com.ixtefen.server.PaymentServer"])
    fun testChannelListsAndBuysAfterEligibility() {
        // With the test channel on, purchases are committed to the payment server without going
        // through Google Play.
        PaymentManager.isTestChannel = true
        val params = PaymentInfoRequestParams.Builder().setItemIds(listOf("gem_60")).setServerId(7).setRoleId(9).build()
        // unwrap()!! fails the test with a NullPointerException if the channel list came back as
        // an error.
        val info = await { PaymentManager.getChannelList(game, params, it) }.unwrap()!!
        // single() also checks that exactly one channel came back.
        assertEquals(listOf("gem_60"), info.channels.single().items.map { it.itemId })
        // no item asked for: no channel with items
        val none = await { PaymentManager.getChannelList(game, PaymentInfoRequestParams.Builder().build(), it) }
        assertEquals(PaymentError.Platform.PAYMENT_CHANNEL_NOT_FOUND, error(none))

        // The denomination bought is the one the channel list returned. The TH region has no limit
        // set here, so the purchase is eligible and yields a quantity of 1.
        val bought = purchase(PurchaseRequestParams.Builder(info.channels[0].items[0]).setRegion("TH").build()).unwrap()!!
        assertEquals(1, bought.quantity)
        assertEquals("gem_60", bought.itemName)
        // a region with its top-up limit used up is not eligible, and nothing is committed
        val refused = purchase(PurchaseRequestParams.Builder(gem).setRegion("TH").setTopupLimit(0).build())
        assertEquals(PaymentError.PAYMENT_NOT_ELIGIBLE, error(refused))

        // Asking for card "12" with server 7 and role 9 returns that one card, with its id parsed
        // as the number 12.
        val options = await { PaymentManager.getRebateOptions(game, 7, 9, Locale.US, listOf("12"), it) }.unwrap()!!
        assertEquals(12L, options.single().rebateCardId)
        // A redeem call with the arguments 0, 1, 1 is refused as invalid parameters.
        assertEquals(CommonError.INVALID_PARAMETERS, error(await { PaymentManager.redeem(game, 0, 1, 1, it) }))
        // Nothing is owned in StandInStore here, so the scan returns two empty lists.
        assertEquals(ScanResult(emptyList(), emptyList()), await { PaymentManager.scanPurchaseInventory(game, 7, 9, it) }.unwrap())
    }

    /** The game shows the purchase page; Android starts it; the player taps the one item, then closes a second page. */
    @Test
    @Config(shadows = [PaidPaymentServer::class], instrumentedPackages = ["com.ixtefen.server.PaymentServer"])
    fun purchasePageBuysTheTappedItemAndAClosedPageIsACancel() {
        PaymentManager.isTestChannel = true
        val results = mutableListOf<Result<TransactionInfo>>()
        // Robolectric records started activities but does not run them. showPage therefore waits
        // for the start request, then builds PurchasePageActivity from that intent and runs it
        // through setup.
        fun showPage(): ActivityController<PurchasePageActivity> {
            PaymentManager.showPurchasePage(game, "Gems", PaymentInfoRequestParams.Builder().setItemIds(listOf("gem_60")).build(),
                object : PaymentManager.PurchaseCallback {
                    override fun onResult(result: Result<TransactionInfo>, extraInfo: PaymentExtraInfo) { results += result }
                })
            // peek leaves the intent in place; nextStartedActivity below takes it, so the second
            // showPage sees only its own intent.
            LoginHost.waitFor { shadowOf(game).peekNextStartedActivity() != null }
            return Robolectric.buildActivity(PurchasePageActivity::class.java, shadowOf(game).nextStartedActivity).setup()
        }
        val page = showPage()
        val items = page.get().requireViewById<ListView>(R.id.msdk_purchase_items)
        // The item list is filled after the page starts, so the test waits until its adapter holds
        // the one item asked for.
        LoginHost.waitFor { items.adapter?.count == 1 }
        shadowOf(items).performItemClick(0)
        LoginHost.waitFor { results.size == 1 }
        assertEquals("gem_60", results[0].unwrap()!!.itemName)
        // After the tapped purchase has reported, the page finishes itself.
        assertTrue(page.get().isFinishing)

        val closed = showPage()
        // The page is finished and taken through pause, stop and destroy without a tap, and it
        // reports that as USER_CANCELLED.
        closed.get().finish()
        closed.pause().stop().destroy()
        LoginHost.waitFor { results.size == 2 }
        assertEquals(CommonError.USER_CANCELLED, error(results[1]))
    }

    @Test
    fun googlePlayPurchaseIsAnsweredUnpaid() {
        PaymentManager.isTestChannel = false
        StandInStore.addProduct(product("gem_60"))
        // Nothing in this test makes the purchase screen return a purchase, so the Play purchase
        // is reported as USER_CANCELLED.
        assertEquals(CommonError.USER_CANCELLED, error(purchase(PurchaseRequestParams.Builder(gem).setServerId(7).setRoleId(9).build())))
        // a region's spent top-up limit ends the purchase before Play's purchase screen
        assertEquals(PaymentError.PAYMENT_NOT_ELIGIBLE, error(purchase(PurchaseRequestParams.Builder(gem).setRegion("TH").setTopupLimit(0).build())))
        // the Google channel's denominations priced with the store's prices; an item the store does not list is dropped
        val priced = await {
            // With setLocalizeProductPrice(true), prices come from the store's ProductDetails.
            // gem_x is not registered there.
            PaymentManager.getChannelList(game, PaymentInfoRequestParams.Builder().setItemIds(listOf("gem_60", "gem_x")).setLocalizeProductPrice(true).build(), it)
        }.unwrap()!!
        assertEquals(LocalizeResult.SUCCESS, priced.localizeResult)
        // "1.99" is the formattedPrice from the product JSON that product() builds.
        assertEquals(listOf("gem_60" to "1.99"), priced.channels.single().items.map { it.itemId to it.price })
        // a product the store does not list
        assertEquals(PaymentError.PRODUCT_NOT_FOUND, error(purchase(PurchaseRequestParams.Builder(Denomination(itemId = "gem_x")).build())))
        // The country code is expected to match the country of the default locale in this
        // environment.
        assertEquals(Locale.getDefault().country, await { PaymentManager.getPaymentCountryCode(game, it) }.unwrap())
        // Asking for app item "a1" returns an item with that id.
        assertEquals(listOf("a1"), await { PaymentManager.getAppItems(game, 7, 9, Locale.US, listOf("a1"), it) }.unwrap()!!.map { it.appItemId })
        // the payment server verifies no payment: the test channel's commit is refused too
        PaymentManager.isTestChannel = true
        assertEquals(CommonError.INVALID_PARAMETERS, error(purchase(PurchaseRequestParams.Builder(gem).build())))
    }

    @Test
    fun eventsAreTheAppsOfTheAskedItemsOrRegionAndNoCardRedeems() {
        PaymentManager.isTestChannel = false
        // Events are added to PaymentServer directly and stay there until clearEvents at the end
        // of this test.
        PaymentServer.addEvent(JSONObject("""{"id":3,"type":"first_topup","items":[1001,1002],"total_times":2,"available_times":1}"""))
        PaymentServer.addEvent(JSONObject("""{"id":5,"type":"first_topup","items":[2001]}"""))
        PaymentServer.addEvent(JSONObject("""{"id":4,"type":"lim","region":"TH","configs":[{"item_id":1001,"rebate_id":12,"price":0.99}]}"""))
        // Asking for item "1002" matches event 3, whose items include 1002. Event 5 lists only
        // 2001, and event 4 has a region and configs but no items list.
        val pricing = await { PaymentManager.getEventsPricing(game, PaymentInfoRequestParams.Builder().setItemIds(listOf("1002")).build(), it) }.unwrap()!!
        // Event 3 comes back with id 3, items 1001 and 1002, and 1 available time taken from
        // available_times.
        assertEquals(listOf(Triple(3, listOf(1001, 1002), 1)), pricing.events.map { Triple(it.id, it.items.toList(), it.availableTimes) })
        val th = await { PaymentManager.loadEventConfigs(game, "TH", false, it) }.unwrap()!!
        // Region TH picks event 4 only, with its one config entry of item 1001, rebate 12 and
        // price 0.99.
        assertEquals(listOf(4L to listOf(LessIsMoreEvent.Config(1001, 12, 0.99, "{}"))), th.map { it.id to it.configs })
        // No event is registered for VN, so its configs are empty.
        assertTrue(await { PaymentManager.loadEventConfigs(game, "VN", false, it) }.unwrap()!!.isEmpty())
        // rebate cards come only from paid purchases: none redeems
        assertEquals(CommonError.INVALID_PARAMETERS, error(await { PaymentManager.redeem(game, 5, 1, 1, it) }))
        PaymentServer.clearEvents()
    }

    @Test
    @Config(shadows = [PaidPaymentServer::class], instrumentedPackages = ["com.ixtefen.server.PaymentServer"])
    fun restoreCommitsOnlyTheAccountsPaidPurchasesAndConsumesThem() {
        PaymentManager.isTestChannel = false
        StandInStore.addProduct(product("gem_60"))
        StandInStore.addProduct(product("gem_120"))
        StandInStore.addProduct(product("gem_300"))
        // The account id is produced by TransactionRecord, so the owned purchases can carry the id
        // the SDK will compare them against.
        val account = (TransactionRecord().generateObfuscatedAccountId() as Result.Success).data
        // owned purchases are put in by the test alone: the stand-in store grants none
        StandInStore.owned() += owned("gem_60", account, 0)
        StandInStore.owned() += owned("gem_120", "someone-else", 0)
        StandInStore.owned() += owned("gem_300", account, 4)

        // The scan is made with server 7 and role 9; the owned purchases all carry the profile id
        // "7#9".
        val scan = await { PaymentManager.scanPurchaseInventory(game, 7, 9, it) }.unwrap()!!
        assertEquals(listOf("gem_60"), scan.succeedPurchases.map { it.itemSku })
        // Failures are keyed by product id, so each of the two refused purchases is looked up on
        // its own.
        val failures = scan.failedPurchases.associate { it.productId to it.error }
        assertEquals(PaymentError.INVALID_ACCOUNT_IDENTIFIER, failures["gem_120"])
        assertEquals(PaymentError.PENDING_TRANSACTION, failures["gem_300"])
        // only the committed, paid purchase is consumed
        assertEquals(listOf("gem_120", "gem_300"), StandInStore.owned().map { it.products[0] })
    }

    /**
     * Every product gets the same one-time price of 1.99 USD, with 1990000 micros.
     */
    private fun product(id: String) = ProductDetails(
        """{"productId":"$id","type":"inapp","oneTimePurchaseOfferDetails":{"formattedPrice":"1.99","priceAmountMicros":1990000,"priceCurrencyCode":"USD"}}""",
    )

    /**
     * Builds an owned purchase with an empty signature. The order id and token follow the product
     * id as in PaidPlay, the profile id is fixed to "7#9", and state is the Play purchase state.
     */
    private fun owned(id: String, account: String, state: Int) = Purchase(
        """{"orderId":"GPA.$id","productId":"$id","purchaseState":$state,"purchaseToken":"t-$id","obfuscatedAccountId":"$account","obfuscatedProfileId":"7#9"}""",
        "",
    )
}
