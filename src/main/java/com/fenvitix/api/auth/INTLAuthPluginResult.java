/*
 * Adds to INTLResult the request's sequence id, the channel name and id, the channel openid and
 * opaque plugin data; every string starts empty rather than null.
 */
package com.fenvitix.api.auth;

import com.fenvitix.api.INTLResult;

/** A channel plugin's login answer to the INTL core. */
public class INTLAuthPluginResult extends INTLResult {
    public String seq_id_ = "";
    public String channel_ = "";
    public int channelid_;
    public String channel_openid_ = "";
    public String plugin_data_ = "";

    public INTLAuthPluginResult() {
    }

    public INTLAuthPluginResult(int methodId) {
        method_id_ = methodId;
    }

    @Override
    public String toString() {
        // The text starts with INTLResult's own, and plugin_data_ is left out of it.
        return super.toString() + "{seq_id_='" + seq_id_ + "', channel_='" + channel_ + "', channelid_=" + channelid_
                + ", channel_openid_='" + channel_openid_ + "'}";
    }
}
