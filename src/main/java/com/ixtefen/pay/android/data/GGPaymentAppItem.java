/*
 * Mutable catalogue item with public id, name and icon URL. parseList builds a list of these from
 * a JSON array.
 */
package com.ixtefen.pay.android.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An in-game item sold through the payment catalogue.
 */
public class GGPaymentAppItem implements Serializable {
    public long id;
    public String name;
    public String iconUrl;

    public static List<GGPaymentAppItem> parseList(JSONArray json) {
        List<GGPaymentAppItem> list = new ArrayList<>();
        // A null array yields an empty list, never null.
        if (json == null) return list;
        for (int i = 0; i < json.length(); i++) {
            JSONObject obj = json.optJSONObject(i);
            // Entries that are not objects are skipped, so the list can be shorter than the array.
            if (obj == null) continue;
            GGPaymentAppItem item = new GGPaymentAppItem();
            // The opt getters give defaults for missing keys instead of throwing; a missing id
            // becomes 0.
            item.id = obj.optLong("id");
            item.name = obj.optString("name");
            // The JSON key is "icon".
            item.iconUrl = obj.optString("icon");
            list.add(item);
        }
        return list;
    }
}
