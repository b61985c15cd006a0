/*
 * Works with small integer network codes: fromNetworkInfo derives one from Android's connectivity
 * info, toName labels it, and isValid and isAllowed test it.
 */
package com.torrobex.sdk.event;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkType {
    public static boolean isValid(int network) {
        // 0 and 1 stand for no usable connection
        if (network == 0
        || network == 1) {
            return false;
        }
        return true;
    }

    // False for WIFI (2) and 4G (5)
    public static boolean isAllowed(int network) {
        return network != 2
            && network != 5;
    }

    /**
     * Codes run from 1 (NONE) to 5 (4G); 0 and any other value print as UNKNOWN.
     */
    public static String toName(int network) {
        switch(network) {
            case 1:
                return "NONE";
            case 2:
                return "WIFI";
            case 3:
                return "2G";
            case 4:
                return "3G";
            case 5:
                return "4G";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * The code of the active network: NONE without a connection, WIFI for Wi-Fi and Ethernet, else
     * the mobile generation.
     */
    public static int fromNetworkInfo(NetworkInfo info) {
        if (info == null || !info.isConnected()) {
            return 1;
        }
        // Checked before the subtype, which matters only for mobile networks.
        if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return 2;
        }
        switch (info.getSubtype()) {
            // NR is grouped with LTE, so 5G connections also report code 5 and print as 4G.
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return 5;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return 4;
            // Any unlisted subtype, including an unknown one, counts as 2G (code 3).
            default:
                return 3;
        }
    }
}
