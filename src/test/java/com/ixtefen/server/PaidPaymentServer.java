package com.ixtefen.server;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.UUID;

/**
 * Test only: the payment server paid. A test that needs the paid path shadows the stand-in's commit with this
 * ({@code @Config(shadows = PaidPaymentServer.class, instrumentedPackages = "com.ixtefen.server.PaymentServer")}): a test-channel
 * commit is granted, a Google Play commit follows the receipt's purchase state (0 paid, 4 pending). Only this class is
 * instrumented: the account server's token times would otherwise run on Robolectric's clock.
 */
@Implements(PaymentServer.class)
public class PaidPaymentServer {
    @Implementation
    protected static JSONObject commit(String path, Map<String, String> p) throws JSONException {
        int state = path.endsWith("google/commit") ? new JSONObject(p.getOrDefault("receipt", "{}")).optInt("purchaseState", -1) : 0;
        if (state != 0 && state != 4) return new JSONObject().put("result", 1001).put("error", "purchase not paid");
        return new JSONObject().put("result", state == 4 ? 3 : 0).put("item_name", p.get("item_id")).put("txn_id", UUID.randomUUID().toString());
    }
}
