package com.belmeno.mgpa.vendor.utils;

/** Which bridge a VendorHolder holds; NONE while no service is connected. */
public enum OppoBridgeType {
    NONE,
    COSA,
    OIFACE
}
