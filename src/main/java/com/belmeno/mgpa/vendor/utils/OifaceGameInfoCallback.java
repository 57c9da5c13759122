package com.belmeno.mgpa.vendor.utils;

/** Hands the service's events on to the adapter's vendorCallback. */
public class OifaceGameInfoCallback implements GameInfoCallback {
    private final OifaceVendor vendor;

    public OifaceGameInfoCallback(OifaceVendor vendor) {
        this.vendor = vendor;
    }

    @Override
    public void onCallback(int code, String data) {
        if (vendor.vendorCallback != null) {
            vendor.vendorCallback.onVendorEvent(code, data);
        }
    }
}
