/*
 * What a purchase asks for: one denomination, for one server and role. Built with Builder.
 */
package com.ixtefen.sdk.android.payment.model

/**
 * The constructor is private, so Builder.build is the only way to make an instance, and a
 * denomination is always required.
 */
class PurchaseRequestParams private constructor(
    val denomination: Denomination,
    val region: String,
    val topupLimit: Int?,
    val gameData: String?,
    val serverId: Long,
    val roleId: Long,
    val eventTxnId: String,
) {
    /**
     * Read from the denomination on every access rather than stored.
     */
    val itemId: String get() = denomination.itemId

    /**
     * Copies every field into a new Builder, so a caller can change one field and build a second
     * request; this request's vals stay unchanged.
     */
    fun newBuilder(): Builder = Builder(denomination).setRegion(region).setTopupLimit(topupLimit).setGameData(gameData)
        .setServerId(serverId).setRoleId(roleId).setEventTxnId(eventTxnId)

    class Builder(private val denomination: Denomination) {
        private var region = ""
        private var topupLimit: Int? = null
        private var gameData: String? = null
        // serverId and roleId are 0 and eventTxnId is empty until set.
        private var serverId = 0L
        private var roleId = 0L
        private var eventTxnId = ""

        // A null region is turned into an empty string, so region is never null, while topupLimit
        // and gameData keep null as given.
        fun setRegion(region: String?) = apply { this.region = region.orEmpty() }
        fun setTopupLimit(topupLimit: Int?) = apply { this.topupLimit = topupLimit }
        fun setGameData(gameData: String?) = apply { this.gameData = gameData }
        fun setServerId(serverId: Long) = apply { this.serverId = serverId }
        fun setRoleId(roleId: Long) = apply { this.roleId = roleId }
        fun setEventTxnId(eventTxnId: String) = apply { this.eventTxnId = eventTxnId }

        fun build() = PurchaseRequestParams(denomination, region, topupLimit, gameData, serverId, roleId, eventTxnId)
    }
}

/**
 * A purchase request as sent to the payment server, with the payment platform it goes to.
 */
internal class InternalPurchaseRequestParams(val params: PurchaseRequestParams, val paymentPlatformId: Int) {
    companion object {
        /**
         * Wraps the params with the test channel's platform id from
         * InternalPaymentInfoRequestParams instead of a platform id chosen by the caller.
         */
        fun forDummyChannel(params: PurchaseRequestParams) =
            InternalPurchaseRequestParams(params, InternalPaymentInfoRequestParams.TEST_CHANNEL_PLATFORM_ID)
    }
}
