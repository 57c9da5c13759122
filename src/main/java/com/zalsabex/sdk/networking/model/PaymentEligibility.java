/*
 * Describes the server's answer on whether a purchase of a given SKU may proceed: an eligibility
 * flag, a reason string and a total limit. The currency code is taken from the Play SKU details,
 * not from the server reply. parse builds the object and then fills the inherited status fields
 * from the same JSON.
 */
package com.zalsabex.sdk.networking.model;

import com.android.billingclient.api.SkuDetails;
import com.zalsabex.sdk.helper.TaskUtil;

import org.json.JSONObject;

public class PaymentEligibility extends BaseResp {

    public static final String ERROR_REASON_TOPUP_EXCEEDED = "topup_limit_exceeded";
    public static final String ERROR_REASON_CURRENCY_BAN = "local_currency_ban";

    public final boolean eligible;
    public final String reason;
    public final double totalLimitInLocalCurrency;
    public final String localCurrencyCode;

    public PaymentEligibility(boolean eligible, String reason, double totalLimitInLocalCurrency, String localCurrencyCode) {
        this.eligible = eligible;
        this.reason = reason;
        this.totalLimitInLocalCurrency = totalLimitInLocalCurrency;
        this.localCurrencyCode = localCurrencyCode;
    }

    /**
     * The JSON work runs inside TaskUtil.parseJson. Missing keys give not eligible, an empty
     * reason and a limit of 0. skuDetails must be non-null.
     */
    public static PaymentEligibility parse(final String json, final SkuDetails skuDetails) throws Exception {
        return TaskUtil.parseJson(() -> {
            final JSONObject obj = new JSONObject(json);

            boolean eligible = obj.optBoolean("eligibility", false);
            String reason = obj.optString("eligibility_reason", "");
            double totalLimitInLocalCurrency = obj.optDouble("total_limit_in_local_currency", 0);

            PaymentEligibility entity = new PaymentEligibility(eligible, reason, totalLimitInLocalCurrency, skuDetails.getPriceCurrencyCode());
            // The status is filled after construction because the final fields are already set; it
            // only adds errorCode and resultCode.
            entity.populateStatusCode(obj);

            return entity;
        });
    }

}
