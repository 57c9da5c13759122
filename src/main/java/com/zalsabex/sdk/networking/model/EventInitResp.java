/*
 * Parses a raw event init response; its body stays available as data.
 */
package com.zalsabex.sdk.networking.model;

public class EventInitResp extends JsonResp {
    public static EventInitResp parse(String response) {
        return fill(new EventInitResp(), response);
    }
}
