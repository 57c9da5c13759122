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
}
