/*
 * Parses a raw event cancel response; its body stays available as data.
 */
package com.zalsabex.sdk.networking.model;

public class EventCancelResp extends JsonResp {
    public static EventCancelResp parse(String response) {
        return fill(new EventCancelResp(), response);
    }
}
