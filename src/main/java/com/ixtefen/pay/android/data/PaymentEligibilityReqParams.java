/*
 * Builds the string map of request parameters for a payment eligibility call. It combines the
 * caller's token, user, platform and region with the currency code and SKU from SkuDetails, the
 * integer app ID read from the application context, and fixed client-type and channel values. The
 * topup_limit and uid keys are added only in their conditions, so callers must not expect them in
 * every map.
 */
package com.ixtefen.pay.android.data;

import com.android.billingclient.api.SkuDetails;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.helper.Helper;
import com.ixtefen.pay.android.GGPayRequest;

import java.util.HashMap;
import java.util.Map;

public class PaymentEligibilityReqParams {

    public static Map<String, String> buildParams(String accessToken,
                                                  String userId,
                                                  int platform,
                                                  String userRegion,
                                                  Integer topupLimit,
                                                  SkuDetails skuDetails,
                                                  GGPayRequest request) {

        Map<String, String> params = new HashMap<>();
        params.put("access_token", accessToken);
        params.put("open_id", userId);
        params.put("platform", String.valueOf(platform));
        params.put("user_region", userRegion);
        params.put("local_currency", skuDetails.getPriceCurrencyCode());
        params.put("app_id", String.valueOf(Helper.getIntegerAppId(GGPlatform.getApplicationContext())));
        params.put("client_type", String.valueOf(2));
        params.put("channel_id", String.valueOf(201069));
        params.put("item_id", skuDetails.getSku());

        // Build optional params
        if (topupLimit != null)
            params.put("topup_limit", topupLimit.toString());
        // Adds uid only for guest sessions, by comparing the current session's platform number
        // with the GUEST provider value. This reads the current login session, so one must exist
        // whenever params are built.
        if (GGLoginSession.getCurrentSession().getPlatform().intValue() == GGLoginSession.SessionProvider.GUEST.getValue()) {
            params.put("uid", GGPlatform.getGuestUid());
        }

        return params;
    }
}
