package com.belmeno.mgpa.vendor.utils;

/** The bridge a vendor adapter uses, set when its service connects. */
public class VendorHolder {
    public SdkBridge sdkBridge;
    public OppoBridgeType bridgeType = OppoBridgeType.NONE;
}
