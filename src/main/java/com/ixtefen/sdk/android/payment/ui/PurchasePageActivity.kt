/*
 * The SDK's purchase page, the PaymentUILauncher listed in META-INF/services: it lists the items of the
 * channel list for the page's request, buys the one tapped through PaymentManager.purchase and hands the
 * result to the record that the mediator's finishTransaction returns for the page's key. A page closed
 * before that reports USER_CANCELLED.
 */
package com.ixtefen.sdk.android.payment.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.ixtefen.sdk.android.R
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.PaymentManager
import com.ixtefen.sdk.android.payment.PaymentModuleRegistry
import com.ixtefen.sdk.android.payment.model.PaymentExtraInfo
import com.ixtefen.sdk.android.payment.model.PaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.PurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.TransactionInfo
import java.util.concurrent.ConcurrentHashMap

class PurchasePageLauncher : PaymentModuleRegistry.PaymentUILauncher {
    /** The mediators pass the page's transaction key third. */
    override fun start(activity: Activity, virtualCurrencyName: String, region: String, params: PaymentInfoRequestParams) {
        PurchasePageActivity.requests[region] = params
        activity.startActivity(
            Intent(activity, PurchasePageActivity::class.java)
                .putExtra(PurchasePageActivity.EXTRA_TITLE, virtualCurrencyName)
                .putExtra(PurchasePageActivity.EXTRA_KEY, region),
        )
    }
}

class PurchasePageActivity : ComponentActivity() {
    private val key by lazy { intent.getStringExtra(EXTRA_KEY).orEmpty() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.msdk_purchase_page)
        requireViewById<TextView>(R.id.msdk_purchase_title).text = intent.getStringExtra(EXTRA_TITLE)
        val params = requests[key] ?: return finish()
        PaymentManager.getChannelList(this, params) { result ->
            val items = when (result) {
                is Result.Failure -> return@getChannelList report(result)
                is Result.Success -> result.data.channels.flatMap { it.items }
            }
            val list = requireViewById<ListView>(R.id.msdk_purchase_items)
            list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, items.map { "${it.name} ${it.price}".trim() })
            list.setOnItemClickListener { _, _, position, _ ->
                val request = PurchaseRequestParams.Builder(items[position]).setServerId(params.serverId).setRoleId(params.roleId)
                    .setRegion(params.region).setTopupLimit(params.topupLimit).build()
                PaymentManager.purchase(this, request, object : PaymentManager.PurchaseCallback {
                    override fun onResult(result: Result<TransactionInfo>, extraInfo: PaymentExtraInfo) = report(result)
                })
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) report(Result.Failure(CommonError.USER_CANCELLED))
    }

    /** Hands [result] to the page's record (only the first result reaches it) and closes the page. */
    private fun report(result: Result<TransactionInfo>) {
        requests.remove(key)
        PaymentModuleRegistry.paymentMediator.unwrap()?.finishTransaction(key)?.notifyCallback(result)
        finish()
    }

    companion object {
        internal const val EXTRA_TITLE = "title"
        internal const val EXTRA_KEY = "transaction_key"
        internal val requests = ConcurrentHashMap<String, PaymentInfoRequestParams>()
    }
}
