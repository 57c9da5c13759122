package com.belmeno.mgpa.vendor;

/** Result of probing a vendor service. */
public enum VendorErrCode {
    SUCCESS,
    OPPO_MOBILE_NOT_SUPPORT_SDK
}
