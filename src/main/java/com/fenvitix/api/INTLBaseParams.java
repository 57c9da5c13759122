package com.fenvitix.api;

/** What the INTL core passes to a plugin call: the request's sequence id, method id, extra JSON and channel. */
public class INTLBaseParams {
    public String seq_id_ = "";
    public int method_id_;
    public String extra_json_ = "";
    public String channel_ = "";

    @Override
    public String toString() {
        return "INTLBaseParams{seq_id_='" + seq_id_ + "', method_id_=" + method_id_ + ", extra_json_='" + extra_json_
                + "', channel_='" + channel_ + "'}";
    }
}
