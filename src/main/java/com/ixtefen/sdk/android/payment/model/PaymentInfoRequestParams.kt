/*
 * What a channel-list, pricing or purchase-page request asks for. Built with Builder.
 */
package com.ixtefen.sdk.android.payment.model

import java.util.Locale

/**
 * Nothing can be reassigned after creation, and the constructor is private, so Builder is the only
 * way to make one.
 */
class PaymentInfoRequestParams private constructor(
    val locale: Locale,
    val serverId: Long,
    val roleId: Long,
    val rebateId: Long,
    val region: String,
    val topupLimit: Int?,
    val itemIds: List<String>,
    val appItemIds: List<String>,
    val localizeProductPrice: Boolean,
) {
    /**
     * Each setter returns the builder through apply, so calls chain; build may be called again and
     * takes the builder's current values each time.
     */
    class Builder {
        /**
         * The device locale is read when the builder is created, not when build runs.
         */
        private var locale: Locale = Locale.getDefault()
        private var serverId = 0L
        private var roleId = 0L
        /**
         * Kept at -1 unless set, and sent as rebate_id by the repository's channel-list request
         * either way.
         */
        private var rebateId = -1L
        private var region = ""
        /**
         * Null leaves topup_limit out of the repository's form.
         */
        private var topupLimit: Int? = null
        private var itemIds: List<String> = emptyList()
        private var appItemIds: List<String> = emptyList()
        private var localizeProductPrice = false

        fun setLocale(locale: Locale) = apply { this.locale = locale }
        fun setServerId(serverId: Long) = apply { this.serverId = serverId }
        fun setRoleId(roleId: Long) = apply { this.roleId = roleId }
        fun setRebateId(rebateId: Long) = apply { this.rebateId = rebateId }
        /**
         * A null region is stored as an empty string, e.g. setRegion(null) leaves "".
         */
        fun setRegion(region: String?) = apply { this.region = region.orEmpty() }
        fun setTopupLimit(topupLimit: Int?) = apply { this.topupLimit = topupLimit }
        fun setItemIds(itemIds: List<String>) = apply { this.itemIds = itemIds }
        fun setAppItemIds(appItemIds: List<String>) = apply { this.appItemIds = appItemIds }
        fun setLocalizeProductPrice(localize: Boolean) = apply { this.localizeProductPrice = localize }

        fun build() = PaymentInfoRequestParams(locale, serverId, roleId, rebateId, region, topupLimit, itemIds, appItemIds, localizeProductPrice)
    }
}

/**
 * A request as sent to the payment server: the caller's params and the payment platform they go to.
 */
internal class InternalPaymentInfoRequestParams(val params: PaymentInfoRequestParams, val paymentPlatformId: Int) {
    companion object {
        /** Platform id of the test channel. */
        const val TEST_CHANNEL_PLATFORM_ID = 0

        /**
         * Wraps params with TEST_CHANNEL_PLATFORM_ID, so payment_platform goes out as "0".
         */
        fun forDummyChannel(params: PaymentInfoRequestParams) = InternalPaymentInfoRequestParams(params, TEST_CHANNEL_PLATFORM_ID)
    }
}
