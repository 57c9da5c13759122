/*
 * Parses a raw event pricing response; its body stays available as data.
 */
package com.zalsabex.sdk.networking.model;

public class EventPricingResp extends JsonResp {
    public static EventPricingResp parse(String response) {
        return fill(new EventPricingResp(), response);
    }
}
