/*
 * Builds the form parameters that commit a Play purchase: session credentials when a session
 * exists, the game server and role, the purchase's JSON and signature, and the region and currency
 * cached for the given transaction id.
 */
package com.zalsabex.sdk.networking.model;

import com.android.billingclient.api.Purchase;
import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.cache.PayCachePreference;
import com.ixtefen.pay.android.data.UserTransactionInfo;

import java.util.HashMap;
import java.util.Map;

public class CommitReq extends BaseReq {

    public static Map<String, String> toParams(Purchase purchase, int appServerId, int appRoleId, String transactionId) {
        Map<String, String> params = new HashMap<>();

        // With no current session, both access_token and open_id are left out, and access_token is
        // also left out when the session has no token value.
        final GGLoginSession loginSession = GGLoginSession.getCurrentSession();
        if (loginSession != null) {
            if (loginSession.getTokenValue() != null) {
                params.put("access_token", loginSession.getTokenValue().getAuthToken());
            }
            params.put("open_id", loginSession.getOpenId());
        }

        params.put("client_type", String.valueOf(2));
        params.put("app_server_id", String.valueOf(appServerId));
        params.put("app_role_id", String.valueOf(appRoleId));
        params.put("purchase_data", purchase.getOriginalJson());
        params.put("quantity", String.valueOf(purchase.getQuantity()));
        params.put("data_signature", purchase.getSignature());
        params.put("flag", "1");

        // The transaction id must match an entry stored earlier in the payment cache, because its
        // region and currency are read directly.
        final UserTransactionInfo txnInfo = PayCachePreference.getInstance().getTransactionInfo(transactionId);

        params.put("user_region", txnInfo.region);
        params.put("display_local_currency", txnInfo.currency);

        return params;
    }
}
