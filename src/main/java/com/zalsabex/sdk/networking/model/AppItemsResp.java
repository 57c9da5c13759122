/*
 * Parses an app items response and builds its item list from the "items" array of data.
 */
package com.zalsabex.sdk.networking.model;

import com.ixtefen.pay.android.data.GGPaymentAppItem;

import java.util.List;

public class AppItemsResp extends JsonResp {
    private List<GGPaymentAppItem> items;

    public static AppItemsResp parse(String response) {
        AppItemsResp entity = fill(new AppItemsResp(), response);
        // Runs even after a failed parse; data is then empty, so parseList receives null.
        entity.items = GGPaymentAppItem.parseList(entity.data.optJSONArray("items"));
        return entity;
    }

    public List<GGPaymentAppItem> getItems() {
        return items;
    }
}
