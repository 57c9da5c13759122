/*
 * The payment server's calls (COMMON host, signed form posts): channel lists, eligibility, Google Play
 * commits, app items, event pricing, "Less is More" events, event init, rebate options and redemption.
 * Each runs on the IO dispatcher and comes back as a Result.
 */
package com.ixtefen.sdk.android.payment.api

import com.android.billingclient.api.Purchase
import com.google.gson.annotations.SerializedName
import com.ixtefen.sdk.android.MSDK
import com.ixtefen.sdk.android.Result
import com.ixtefen.sdk.android.executor.MSDKDispatchers
import com.ixtefen.sdk.android.exts.unwrap
import com.ixtefen.sdk.android.exts.withCauseMessage
import com.ixtefen.sdk.android.http.ApiHostType
import com.ixtefen.sdk.android.http.RetrofitFactory
import com.ixtefen.sdk.android.login.model.AuthToken
import com.ixtefen.sdk.android.model.CommonError
import com.ixtefen.sdk.android.payment.api.response.AppItemResponse
import com.ixtefen.sdk.android.payment.api.response.CommitPaymentResponse
import com.ixtefen.sdk.android.payment.api.response.EventInitResponse
import com.ixtefen.sdk.android.payment.api.response.EventPricingResponse
import com.ixtefen.sdk.android.payment.api.response.LessIsMoreEventsResponse
import com.ixtefen.sdk.android.payment.api.response.PaymentBaseResponse
import com.ixtefen.sdk.android.payment.api.response.PaymentEligibilityResponse
import com.ixtefen.sdk.android.payment.api.response.unwrapPaymentResponse
import com.ixtefen.sdk.android.payment.model.InternalPaymentInfoRequestParams
import com.ixtefen.sdk.android.payment.model.InternalPurchaseRequestParams
import com.ixtefen.sdk.android.payment.model.PaymentChannel
import com.ixtefen.sdk.android.payment.model.RebateOptionItem
import com.ixtefen.sdk.android.payment.model.RedeemInfo
import com.ixtefen.sdk.android.runCatchingError
import com.ixtefen.sdk.android.utils.MetaDataProvider
import kotlinx.coroutines.withContext
import retrofit2.Response
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import java.util.Locale

/**
 * Gson model of the channel-list reply; the empty-list default stays when the reply has no
 * channels field.
 */
internal class ChannelListResponse : PaymentBaseResponse() {
    @SerializedName("channels")
    val channels: List<PaymentChannel> = emptyList()
}

/**
 * Same shape for rebate options, read by getRebateOptionsAsync.
 */
internal class RebateOptionsResponse : PaymentBaseResponse() {
    @SerializedName("options")
    val options: List<RebateOptionItem> = emptyList()
}

/**
 * Redemption reply; a missing redeem object leaves an all-default RedeemInfo with zero counts.
 */
internal class RedeemResponse : PaymentBaseResponse() {
    @SerializedName("redeem")
    val redeem: RedeemInfo = RedeemInfo()
}

/**
 * Retrofit service in which every endpoint is a form-encoded POST whose whole body comes from one
 * field map. The field names therefore live in GopPaymentRepository.fields and its callers, not
 * here.
 */
internal interface GopPaymentAPI {
    @FormUrlEncoded @POST("/api/msdk/v2/pay/channels")
    suspend fun channels(@FieldMap fields: Map<String, String>): Response<ChannelListResponse>

    @FormUrlEncoded @POST("/api/msdk/v2/pay/eligibility")
    suspend fun eligibility(@FieldMap fields: Map<String, String>): Response<PaymentEligibilityResponse>

    @FormUrlEncoded @POST("/api/msdk/v2/pay/google/commit")
    suspend fun commit(@FieldMap fields: Map<String, String>): Response<CommitPaymentResponse>

    @FormUrlEncoded @POST("/api/msdk/v2/pay/app-items")
    suspend fun appItems(@FieldMap fields: Map<String, String>): Response<AppItemResponse>

    @FormUrlEncoded @POST("/api/msdk/v2/pay/events/pricing")
    suspend fun eventsPricing(@FieldMap fields: Map<String, String>): Response<EventPricingResponse>

    @FormUrlEncoded @POST("/api/msdk/v2/pay/events/less-is-more")
    suspend fun lessIsMoreEvents(@FieldMap fields: Map<String, String>): Response<LessIsMoreEventsResponse>

    @FormUrlEncoded @POST("/api/msdk/v2/pay/event/init")
    suspend fun eventInit(@FieldMap fields: Map<String, String>): Response<EventInitResponse>

    @FormUrlEncoded @POST("/api/msdk/v2/pay/rebate/options")
    suspend fun rebateOptions(@FieldMap fields: Map<String, String>): Response<RebateOptionsResponse>

    @FormUrlEncoded @POST("/api/msdk/v2/pay/rebate/redeem")
    suspend fun redeem(@FieldMap fields: Map<String, String>): Response<RedeemResponse>
}

/**
 * Holds no state of its own. Every request goes through call, so the network work runs on
 * MSDKDispatchers.IO inside runCatchingError, which yields the Result.
 */
internal class GopPaymentRepository {
    /**
     * A getter, not a stored field: each access asks RetrofitFactory for the signature Retrofit of
     * the COMMON host and creates a new service proxy.
     */
    private val api: GopPaymentAPI
        get() = RetrofitFactory.getSignatureRetrofit(ApiHostType.COMMON).create(GopPaymentAPI::class.java)

    /**
     * The block runs with the API as receiver, so callers write channels(...) directly; the errors
     * thrown in the unwrap lambdas below are thrown inside runCatchingError's block.
     */
    private suspend fun <R> call(block: suspend GopPaymentAPI.() -> R): Result<R> =
        runCatchingError { withContext(MSDKDispatchers.IO) { api.block() } }

    /**
     * Base form sent with every request: token, app and package identity, and server and role ids
     * as decimal text. A null open id is sent as an empty string. Extra pairs with a null value
     * are dropped and the rest are sent through toString, so a Boolean goes out as "true" or
     * "false", and an empty joined id list is still sent as "". An extra whose key repeats a base
     * key overrides it, because map plus keeps the right-hand value.
     */
    private fun fields(token: AuthToken, serverId: Long, roleId: Long, vararg more: Pair<String, Any?>): Map<String, String> =
        mapOf(
            "access_token" to token.accessToken,
            "open_id" to (token.openId ?: ""),
            "platform" to token.loginPlatform.toString(),
            "app_id" to MetaDataProvider.appId,
            "bundle_id" to MSDK.application.packageName,
            "app_server_id" to serverId.toString(),
            "app_role_id" to roleId.toString(),
        ) + more.filter { it.second != null }.associate { it.first to it.second.toString() }

    /**
     * Short alias so field lists read locale.tag(); the value is the BCP 47 tag, e.g.
     * Locale.TAIWAN gives "zh-TW".
     */
    private fun Locale.tag() = toLanguageTag()

    /**
     * Server and role come from the caller's params, and the platform id from the internal
     * wrapper. rebate_id is always sent, as -1 when the builder default is kept, while a null
     * topup_limit is omitted. The channel list is taken from the reply by unwrapPaymentResponse.
     */
    suspend fun getChannelListAsync(token: AuthToken, internal: InternalPaymentInfoRequestParams): Result<List<PaymentChannel>> {
        val p = internal.params
        return call {
            channels(
                fields(
                    token, p.serverId, p.roleId, "payment_platform" to internal.paymentPlatformId, "locale" to p.locale.tag(),
                    "rebate_id" to p.rebateId, "user_region" to p.region, "topup_limit" to p.topupLimit,
                    "item_ids" to p.itemIds.joinToString(","), "app_item_ids" to p.appItemIds.joinToString(","),
                ),
            ).unwrapPaymentResponse { it.channels }
        }
    }

    /**
     * userId and topupLimit are optional: each is left out of the form when null. The reply object
     * itself is returned.
     */
    suspend fun requestPurchaseEligibilityAsync(
        token: AuthToken,
        userId: String?,
        internal: InternalPurchaseRequestParams,
        currency: String,
        itemId: String,
        topupLimit: Int?,
    ): Result<PaymentEligibilityResponse> {
        val p = internal.params
        return call {
            eligibility(
                fields(
                    token, p.serverId, p.roleId, "uid" to userId, "payment_platform" to internal.paymentPlatformId,
                    "user_region" to p.region, "currency" to currency, "item_id" to itemId, "topup_limit" to topupLimit,
                ),
            ).unwrapPaymentResponse()
        }
    }

    /**
     * Ids arrive as Strings, like those in TransactionRecord.LastUserInfo, and fall back to 0 when
     * blank or not numeric, e.g. "" gives 0. Only the purchase's first product id is sent; with
     * none, item_id is omitted. The platform id comes from app metadata, not from a request
     * wrapper.
     */
    suspend fun commitGooglePurchaseAsync(
        token: AuthToken,
        serverId: String,
        roleId: String,
        purchase: Purchase,
        currency: String,
        region: String,
        priceAmountMicro: Long,
        gameData: String?,
    ): Result<CommitPaymentResponse> = call {
        commit(
            fields(
                token, serverId.toLongOrNull() ?: 0, roleId.toLongOrNull() ?: 0, "payment_platform" to MetaDataProvider.paymentPlatformId,
                "item_id" to purchase.products.firstOrNull(), "receipt" to purchase.originalJson, "signature" to purchase.signature,
                "currency" to currency, "user_region" to region, "price_amount_micros" to priceAmountMicro, "game_data" to gameData,
            ),
        ).unwrapPaymentResponse()
    }

    /**
     * Uses unwrap rather than unwrapPaymentResponse: a non-null error field in the reply is thrown
     * as SERVER_ERROR carrying that text, and otherwise data is returned.
     */
    suspend fun getAppItemsAsync(token: AuthToken, serverId: Long, roleId: Long, locale: Locale, itemIds: List<String>) = call {
        appItems(fields(token, serverId, roleId, "locale" to locale.tag(), "item_ids" to itemIds.joinToString(","))).unwrap { response ->
            response.error?.let { throw CommonError.SERVER_ERROR.withCauseMessage(it) }
            response.data
        }
    }

    /**
     * Success needs code 0, and the whole reply is then returned; any other code is thrown as
     * SERVER_ERROR with the code in its message, e.g. "code: 5".
     */
    suspend fun getEventsPricingAsync(token: AuthToken, internal: InternalPaymentInfoRequestParams): Result<EventPricingResponse> {
        val p = internal.params
        return call {
            eventsPricing(
                fields(
                    token, p.serverId, p.roleId, "payment_platform" to internal.paymentPlatformId, "locale" to p.locale.tag(),
                    "user_region" to p.region, "item_ids" to p.itemIds.joinToString(","),
                ),
            ).unwrap { if (it.code != 0) throw CommonError.SERVER_ERROR.withCauseMessage("code: ${it.code}") else it }
        }
    }

    /**
     * Not tied to a server or role: both go out as 0, and triggerPull is sent as "true" or
     * "false". The reply goes through plain unwrap with no code check.
     */
    suspend fun getLessIsMoreEventsAsync(token: AuthToken, region: String, triggerPull: Boolean) = call {
        lessIsMoreEvents(fields(token, 0, 0, "user_region" to region, "trigger_pull" to triggerPull)).unwrap()
    }

    /**
     * event_id is read from the params' denomination, and its Int is sent as decimal text.
     */
    suspend fun payEventInitAsync(token: AuthToken, internal: InternalPurchaseRequestParams): Result<EventInitResponse> {
        val p = internal.params
        return call {
            eventInit(
                fields(
                    token, p.serverId, p.roleId, "payment_platform" to internal.paymentPlatformId, "item_id" to p.itemId,
                    "user_region" to p.region, "event_id" to p.denomination.eventId,
                ),
            ).unwrapPaymentResponse()
        }
    }

    /**
     * Rebate ids are joined with commas, e.g. ["3", "7"] becomes "3,7"; the options list is taken
     * from the reply.
     */
    suspend fun getRebateOptionsAsync(token: AuthToken, serverId: Long, roleId: Long, locale: Locale, rebateIds: List<String>) = call {
        rebateOptions(fields(token, serverId, roleId, "locale" to locale.tag(), "rebate_ids" to rebateIds.joinToString(",")))
            .unwrapPaymentResponse { it.options }
    }

    /**
     * Account-level call: server and role go out as 0. A null rebateCardId is left out of the
     * form, and the reply's redeem object is returned.
     */
    suspend fun redeemAsync(token: AuthToken, rebateCardId: Long?, appId: Long, rebateOptionId: Long) = call {
        redeem(fields(token, 0, 0, "rebate_card_id" to rebateCardId, "rebate_app_id" to appId, "rebate_option_id" to rebateOptionId))
            .unwrapPaymentResponse { it.redeem }
    }
}
