// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry serves: listener.
package com.android.billingclient.api;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, java.util.List<SkuDetails> skuDetailsList);
}
