package com.belmeno.mgpa.vendor;

/** Which vendor service a VendorBase talks to; game info sent to it is tagged with this type. */
public enum VendorBridgeType {
    NONE,
    OPPO,
    OPPO_COSA
}
