/*
 * Converts the helper's network state into GEM's type codes and names, and reads Wi-Fi details
 * only when that type is Wi-Fi.
 */
package com.valneria.gpm.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.valneria.gpm.apm.NetworkTypeHelper;

/**
 * The network in GEM's terms. Types: 0 none, 1 2G, 2 3G, 3 4G, 4 Wi-Fi, 5 5G, 6 other mobile.
 */
public class NetworkTypes {
    /**
     * Indexed by the helper's value: helper 1 becomes 4 (Wi-Fi), 2 to 4 become 1 to 3, 5 becomes
     * 6, and 6 becomes 5.
     */
    private static final int[] FROM_HELPER = {0, 4, 1, 2, 3, 6, 5};
    /**
     * Indexed by GEM's type, so type 3 reads "4g".
     */
    private static final String[] NAMES = {"none", "2g", "3g", "4g", "wifi", "5g", "mobile"};
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static int getNetworkType(Context context) {
        int helperType = NetworkTypeHelper.getNetworkState(context).getFirst();
        // A helper value outside 0..6 counts as other mobile (6), which also keeps the NAMES
        // lookup in getXg within range.
        return helperType >= 0 && helperType < FROM_HELPER.length ? FROM_HELPER[helperType] : 6;
    }

    public static String getXg(Context context) {
        return NAMES[getNetworkType(context)];
    }

    private static WifiInfo wifiInfo(Context context) {
        // A null context or any type but 4 yields null, so each Wi-Fi getter returns its no-Wi-Fi
        // value.
        if (context == null || getNetworkType(context) != 4) {
            return null;
        }
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi == null ? null : wifi.getConnectionInfo();
    }

    /** Wi-Fi signal in dBm, -1 without Wi-Fi. */
    public static int getWifiRssi(Context context) {
        WifiInfo info = wifiInfo(context);
        return info == null ? -1 : info.getRssi();
    }

    /** Wi-Fi link speed in Mbps, -1 without Wi-Fi. */
    public static int getWifiSpeed(Context context) {
        WifiInfo info = wifiInfo(context);
        return info == null ? -1 : info.getLinkSpeed();
    }

    /** Wi-Fi signal level 0 to 4, 0 without Wi-Fi. */
    public static int getSignalLevel() {
        // Uses the context stored by init(); before init() it is null and the level is 0.
        WifiInfo info = wifiInfo(appContext);
        // With 5 levels, calculateSignalLevel maps the RSSI onto 0..4.
        return info == null ? 0 : WifiManager.calculateSignalLevel(info.getRssi(), 5);
    }
}
