/*
 * A store product with its price: a one-time product, or a subscription priced by its standard offer.
 */
package com.ixtefen.sdk.android.payment.model

import com.android.billingclient.api.ProductDetails

sealed class Product(val details: ProductDetails) {
    val productId: String get() = details.productId

    companion object {
        /** Null when the details carry no offer. */
        fun create(details: ProductDetails): Product? {
            // A one-time offer is checked first, so details that carry one become a OneTimeProduct
            // even when subscription offers are also present.
            details.oneTimePurchaseOfferDetails?.let {
                return OneTimeProduct(details, it.formattedPrice, it.priceCurrencyCode, it.priceAmountMicros)
            }
            // The standard offer is the first subscription offer whose offerId is null; if no
            // offer has a null offerId, create returns null even when other offers exist.
            val offer = details.subscriptionOfferDetails?.firstOrNull { it.offerId == null } ?: return null
            // The last pricing phase gives the price, so with phases [free trial, recurring] the
            // recurring phase's price is used.
            val phase = offer.pricingPhases.pricingPhaseList.lastOrNull() ?: return null
            return SubscriptionProduct(details, Offer(offer.offerToken, phase.formattedPrice, phase.priceCurrencyCode, phase.priceAmountMicros))
        }
    }
}

class OneTimeProduct(details: ProductDetails, val price: String, val currencyCode: String, val priceAmountMicros: Long) : Product(details)

class SubscriptionProduct(details: ProductDetails, val standardOffer: Offer) : Product(details)

data class Offer(val offerToken: String, val price: String, val currencyCode: String, val priceAmountMicros: Long)
