package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorKey;

/** What the vendor adapters report to the performance framework that runs them. */
public interface VendorCallback {
    void onConnectSuccess(VendorBase vendor);

    void onUpdatePhoneInfo(VendorKey key, String info);

    /** An event the vendor service sent about the game (code and JSON data). */
    void onVendorEvent(int code, String data);
}
