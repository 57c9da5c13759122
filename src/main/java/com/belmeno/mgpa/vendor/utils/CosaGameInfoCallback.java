package com.belmeno.mgpa.vendor.utils;

/** Hands the service's events on to the adapter's vendorCallback. */
public class CosaGameInfoCallback implements GameInfoCallback {
    private final CosaVendor vendor;

    public CosaGameInfoCallback(CosaVendor vendor) {
        this.vendor = vendor;
    }

    @Override
    public void onCallback(int code, String data) {
        if (vendor.vendorCallback != null) {
            vendor.vendorCallback.onVendorEvent(code, data);
        }
    }
}
