package com.belmeno.mgpa.vendor.utils;

/** Told whether a vendor service could be reached. */
public interface BridgeConnectionListener {
    void onBindSuccess();

    void onBindFailed();
}
