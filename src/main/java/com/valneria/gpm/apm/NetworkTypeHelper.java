/*
 * Turns the active connection into an integer code and a VPN flag, returned as a Pair2. Codes: 0
 * means none or unknown, 1 means Wi-Fi, 2, 3 and 4 mean 2G, 3G and 4G mobile, 6 is subtype 20, and
 * 5 is any other mobile subtype. Below API 23 it checks the Wi-Fi and mobile NetworkInfo objects
 * by type, and Wi-Fi wins. From API 23 on it uses only the active network's own type.
 */
package com.valneria.gpm.apm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.valneria.gpm.util.Logger;
import com.valneria.gpm.util.Pair2;

public class NetworkTypeHelper {

    /**
     * A null subtype name returns 0 before the switch is consulted. The raw values 16 to 20 stand
     * in for the constants named in the inline comments.
     */
    private static int mapSubtypeToGeneration(NetworkInfo activeNetInfo) {
        int networkType = 0;
        String strSubTypeName = activeNetInfo.getSubtypeName();
        if (null == strSubTypeName) {
            Logger.debug("NTT strSubTypeName is null");
            return networkType;
        }

        Logger.debug("NTT NetworkType: " + activeNetInfo.getSubtype() + "   " + strSubTypeName);
        switch (activeNetInfo.getSubtype()) {
            /* ************2G Type*************** */
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case 16: //NETWORK_TYPE_GSM:
                networkType = 2; break;
            /* ***************3G Type************* */
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case 17: //NETWORK_TYPE_TD_SCDMA:
                networkType = 3;
                break;
            /* ***************4G Type************* */
            case TelephonyManager.NETWORK_TYPE_LTE:
            case 18: //NETWORK_TYPE_IWLAN:
            case 19: // NETWORK_TYPE_LTE_CA:
                networkType = 4;
                break;
            case 20: // NETWORK_TYPE_NR: 5G
                networkType = 6;
                break;
            default:
                // Unlisted subtypes are matched by name, ignoring case. For example "wcdma" maps
                // to 3, and any other name maps to 5.
                if (strSubTypeName.equalsIgnoreCase("TD-SCDMA")
                    || strSubTypeName.equalsIgnoreCase("WCDMA")
                    || strSubTypeName.equalsIgnoreCase("CDMA2000")) {
                    networkType = 3;
                } else {
                    Logger.debug("NTT Mobile");
                    networkType = 5;
                }
                break;
        }

        return networkType;
    }

    public static Pair2<Integer, Boolean> getNetworkState(Context context) {
        int networkType = 0;
        Boolean usingVpn = false;

        ConnectivityManager conn
                = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager the result is (0, false).
        if (null == conn) {
            Logger.error("NTT conn is null");
            return new Pair2(networkType, usingVpn);
        }

        NetworkInfo activeNetInfo = conn.getActiveNetworkInfo();
        // An absent or unavailable network returns before the VPN check, so usingVpn is false
        // here.
        if (null == activeNetInfo || !activeNetInfo.isAvailable()) {
            Logger.error("NTT activeNetInfo is null");
            return new Pair2(networkType, false);
        }

        // A VPN counts as in use when it is connected or still connecting.
        NetworkInfo vpnNetworkInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_VPN);
        if (vpnNetworkInfo != null) {
            NetworkInfo.State vpnState = vpnNetworkInfo.getState();
            if (vpnState != null && (vpnState == NetworkInfo.State.CONNECTED
                                     || vpnState == NetworkInfo.State.CONNECTING)) {
                usingVpn = true;
                Logger.debug("NTT Using Vpn");
            }
        }

        if (Build.VERSION.SDK_INT < 23) {
            NetworkInfo wifiNetworkInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetworkInfo != null) {
                NetworkInfo.State wifiState = wifiNetworkInfo.getState();
                if (wifiState != null && (wifiState == NetworkInfo.State.CONNECTED
                                          || wifiState == NetworkInfo.State.CONNECTING)) {
                    // A connected or connecting Wi-Fi network returns at once, so mobile is never
                    // checked.
                    networkType = 1;
                    return new Pair2(networkType, usingVpn);
                }
            }

            NetworkInfo mobileNetworkInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileNetworkInfo != null) {
                NetworkInfo.State mobileState = mobileNetworkInfo.getState();
                String typeName = mobileNetworkInfo.getSubtypeName();
                // A null mobile subtype name yields 0 even when mobile is connected.
                if (null == typeName) {
                    return new Pair2(networkType, usingVpn);
                }

                if (mobileState != null && (mobileState == NetworkInfo.State.CONNECTED
                                            || mobileState == NetworkInfo.State.CONNECTING)) {
                    // The generation is derived from the active network's subtype.
                    networkType = mapSubtypeToGeneration(activeNetInfo);
                }
            }
        } else  {
            // Only Wi-Fi and mobile types are classified. Any other type of active network keeps
            // code 0.
            if (activeNetInfo.isConnectedOrConnecting()) {
                if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    networkType = 1;
                    Logger.debug("NTT network type is wifi");
                } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    networkType = mapSubtypeToGeneration(activeNetInfo);
                }
            }
        }

        return new Pair2(networkType, usingVpn);
    }
}
