// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry serves: product
// details built from their JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }

    /** The same product in the older form: id, type and the currency of its (first) price. */
    static SkuDetails of(ProductDetails d) {
        String currency = d.getOneTimePurchaseOfferDetails() != null ? d.getOneTimePurchaseOfferDetails().getPriceCurrencyCode()
                : d.getSubscriptionOfferDetails() == null || d.getSubscriptionOfferDetails().isEmpty() ? ""
                : d.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
        try {
            return new SkuDetails(new JSONObject().put("productId", d.getProductId()).put("type", d.getProductType())
                    .put("price_currency_code", currency).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
