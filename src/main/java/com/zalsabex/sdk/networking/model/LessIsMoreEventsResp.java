/*
 * Parses a raw events response string; its body stays available as data.
 */
package com.zalsabex.sdk.networking.model;

public class LessIsMoreEventsResp extends JsonResp {
    public static LessIsMoreEventsResp parse(String response) {
        return fill(new LessIsMoreEventsResp(), response);
    }
}
