package com.torrobex.sdk.event;

public class NetworkType {
    /**
     * Any code other than 0 and 1 counts as valid, including codes toName reports as UNKNOWN.
     */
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
     * Only codes 1 to 5 have names. 0 and anything outside that range map to "UNKNOWN".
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
}
