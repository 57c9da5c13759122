/*
 * Stand-in for the SDK's payment server (a billing service that is not rebuilt): answers the payment
 * calls (/api/msdk/v2/pay/...) that reach the account-server stand-in on 127.0.0.1, the host that
 * ApiHostManager's setting (msdk.api.url) names. It answers only from what each request sends and who its
 * access token belongs to: channels hold the item ids asked for (none asked: the app's item catalogue, the
 * items a caller registered with addItem), and eligibility fails when the top-up limit
 * sent is used up. Events are the app's events a caller registered with addEvent: pricing lists those that hold
 * one of the item ids asked for, "Less is More" those of the region asked for. It cannot verify a payment, so
 * every commit, of the test channel or of Google Play, is answered unpaid: nothing is ever paid here, so no
 * rebate card is ever issued and every redemption is refused.
 */
package com.ixtefen.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PaymentServer {
    static final String PREFIX = "/api/msdk/v2/pay/";
    /** The app's items, each as the server lists it (item_id, name, price, micro_price, original_micro_price...). */
    private static final List<JSONObject> CATALOGUE = new CopyOnWriteArrayList<>();

    public static void addItem(JSONObject item) { CATALOGUE.add(item); }

    public static void clearItems() { CATALOGUE.clear(); }

    /** The app's events, each as the server lists it: pricing events (id, type, items...), "Less is More" events (id, type, region, configs...). */
    private static final List<JSONObject> EVENTS = new CopyOnWriteArrayList<>();

    public static void addEvent(JSONObject event) { EVENTS.add(event); }

    public static void clearEvents() { EVENTS.clear(); }

    /** The answer to a payment call by the signed-in account [openId] (null: no valid token). */
    static JSONObject answer(String path, Map<String, String> p, String openId) throws JSONException {
        if (openId == null) return new JSONObject().put("result", 1002).put("error", "invalid_token");
        JSONObject ok = new JSONObject().put("result", 0);
        switch (path.substring(PREFIX.length())) {
            case "channels": {
                JSONArray items = new JSONArray();
                long rebate = Long.parseLong(p.getOrDefault("rebate_id", "0"));
                for (String id : ids(p.get("item_ids"))) items.put(new JSONObject().put("item_id", id).put("name", id).put("rebate_card_id", Math.max(rebate, 0)));
                for (String id : ids(p.get("app_item_ids"))) items.put(new JSONObject().put("item_id", id).put("app_item_id", id).put("name", id));
                if (items.length() == 0) for (JSONObject item : CATALOGUE) items.put(item);
                return ok.put("channels", new JSONArray().put(new JSONObject().put("channel_id", p.get("payment_platform")).put("items", items)));
            }
            case "eligibility": {
                String limit = p.get("topup_limit");
                boolean eligible = limit == null || Integer.parseInt(limit) > 0;
                return ok.put("eligibility", eligible).put("eligibility_reason", eligible ? "" : "top-up limit reached in " + p.get("user_region"));
            }
            case "test-channel/commit":
            case "google/commit":
                return commit(path, p);
            case "app-items":
                return new JSONObject().put("app_items", appItems(p));
            case "events/pricing": {
                JSONArray events = new JSONArray();
                List<String> asked = List.of(ids(p.get("item_ids")));
                for (JSONObject event : EVENTS) {
                    JSONArray items = event.optJSONArray("items");
                    for (int i = 0; items != null && i < items.length(); i++) if (asked.contains(items.optString(i))) { events.put(event); break; }
                }
                return ok.put("events", events).put("app_items", appItems(p));
            }
            case "events/less-is-more": {
                JSONArray events = new JSONArray();
                for (JSONObject event : EVENTS) if (event.has("region") && event.optString("region").equals(p.get("user_region"))) events.put(event);
                return new JSONObject().put("version", "1").put("events", events);
            }
            case "event/init":
                return ok.put("event_txn_id", UUID.randomUUID().toString());
            case "rebate/options": {
                JSONArray options = new JSONArray();
                for (String id : ids(p.get("rebate_ids"))) options.put(new JSONObject().put("id", Long.parseLong(id)).put("rebate_card_id", Long.parseLong(id)));
                return ok.put("options", options);
            }
            case "rebate/redeem":
                // Rebate cards come only from paid purchases, and none is paid here.
                return new JSONObject().put("result", 1001).put("error", "rebate card not found");
            default:
                return null;
        }
    }

    /** A purchase commit: no payment can be verified here, so it is answered unpaid. */
    static JSONObject commit(String path, Map<String, String> p) throws JSONException {
        return new JSONObject().put("result", 1001).put("error", "purchase not paid");
    }

    private static JSONArray appItems(Map<String, String> p) throws JSONException {
        JSONArray items = new JSONArray();
        for (String id : ids(p.get("item_ids"))) items.put(new JSONObject().put("app_item_id", id).put("name", id));
        return items;
    }

    private static String[] ids(String list) {
        return list == null || list.isEmpty() ? new String[0] : list.split(",");
    }
}
