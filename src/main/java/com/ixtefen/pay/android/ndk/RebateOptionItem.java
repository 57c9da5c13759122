/*
 * Builds a list of rebate entries from a JSON array, one entry per element that is a JSON object,
 * reading the id, name and valid_to_purchase flag with JSONObject's opt getters.
 */
package com.ixtefen.pay.android.ndk;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A rebate card the user holds.
 */
public class RebateOptionItem implements Serializable {
    public long rebateId;
    public String name;
    public boolean validToPurchase;

    public static List<RebateOptionItem> parseList(JSONArray json) {
        List<RebateOptionItem> list = new ArrayList<>();
        // A null array gives an empty list, and elements that are not objects are skipped, so the
        // list can be shorter than the array.
        if (json == null) return list;
        for (int i = 0; i < json.length(); i++) {
            JSONObject obj = json.optJSONObject(i);
            if (obj == null) continue;
            RebateOptionItem item = new RebateOptionItem();
            // A missing key gives the opt default: 0 for the id, an empty name and false for the
            // flag.
            item.rebateId = obj.optLong("id");
            item.name = obj.optString("name");
            item.validToPurchase = obj.optBoolean("valid_to_purchase");
            list.add(item);
        }
        return list;
    }
}
