// Stand-in for Google Play Billing (com.android.billingclient.api), which no registry serves: parameters of a billing-config query (none).
package com.android.billingclient.api;

public final class GetBillingConfigParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public GetBillingConfigParams build() {
            return new GetBillingConfigParams();
        }
    }
}
