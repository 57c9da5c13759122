package com.belmeno.mgpa.vendor;

/** Keys of the phone data a vendor service answers; the JSON sent to it names a key by its key string. */
public enum VendorKey {
    STRATEGY_SUPPORT(1, "strategy_support"),
    SUPPORT_DUAL_WIFI(2, "support_dual_wifi");

    private final int key;
    private final String keyStr;

    VendorKey(int key, String keyStr) {
        this.key = key;
        this.keyStr = keyStr;
    }

    public int getKey() {
        return key;
    }

    public String getKeyStr() {
        return keyStr;
    }
}
