/*
 * Parses a rebates response and builds rebate options from the "rebates" array of data.
 */
package com.zalsabex.sdk.networking.model;

import com.ixtefen.pay.android.ndk.RebateOptionItem;

import org.json.JSONArray;

import java.util.List;

public class RebatesResp extends JsonResp {
    private List<RebateOptionItem> rebates;

    /** The rebate list stays null when the response has none. */
    public static RebatesResp parse(String response) {
        RebatesResp entity = fill(new RebatesResp(), response);
        JSONArray rebates = entity.data.optJSONArray("rebates");
        // A failed parse leaves data empty, so rebates stays null as well.
        entity.rebates = rebates == null ? null : RebateOptionItem.parseList(rebates);
        return entity;
    }

    public List<RebateOptionItem> getRebates() {
        return rebates;
    }
}
