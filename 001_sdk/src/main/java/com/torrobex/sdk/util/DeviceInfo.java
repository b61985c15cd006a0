package com.torrobex.sdk.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceInfo {

    /**
     * Build.SERIAL exists only from GINGERBREAD on, so earlier releases get null.
     */
    public static String getSerial() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return Build.SERIAL;
        }
        return null;
    }

    public static String getAndroidId(Context context) {
        if (context == null) {
            return null;
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Reading the subscriber id without phone permission raises a SecurityException, so the
     * permission is checked first. Any missing piece, or a platform that refuses the read, gives
     * null.
     */
    public static String getSubscriberId2(Context context) {
        if (context == null) {
            return null;
        }
        String imsi = null;
        TelephonyManager tm = null;
        if (!DeviceInfo2.hasPhonePermission(context)) {
            return null;
        }
        if ((tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE)) != null) {
            try {
                imsi = tm.getSubscriberId();
            } catch (SecurityException e) {
                // from API 29 on, only privileged apps may read it, whatever their permissions
            }
        }
        return imsi;
    }

    /**
     * Same permission guard as for the subscriber id. The result is null when the context,
     * permission or telephony service is missing.
     */
    public static String getDeviceId2(Context context) {
        if (context == null) {
            return null;
        }
        String imei = null;
        TelephonyManager tm = null;
        if (!DeviceInfo2.hasPhonePermission(context)) {
            return null;
        }
        if ((tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE)) != null) {
            try {
                imei = tm.getDeviceId();
            } catch (SecurityException e) {
                // from API 29 on, only privileged apps may read it, whatever their permissions
            }
        }
        return imei;
    }

    /**
     * Returns null without wifi permission or without a WifiManager. The address is whatever the
     * platform reports for the current connection.
     */
    public static String getMacAddress2(Context context) {
        if (context == null) {
            return null;
        }
        String mac = null;
        WifiManager wifiMan = null;
        WifiInfo wifiInfo = null;
        if (!DeviceInfo2.hasWifiPermission(context)) {
            return null;
        }
        if ((wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE)) == null) {
            return null;
        }
        wifiInfo = wifiMan.getConnectionInfo();
        mac = wifiInfo.getMacAddress();
        return mac;
    }
}
