/*
 * Static helpers that read device, app and network identifiers from the Android platform. Reads
 * guarded by a permission check it first through checkCallingOrSelfPermission and return null when
 * it is not granted. Most methods that take a context return null for a null context. The rest
 * read Build fields or the SDK's own version from SdkSettings.
 */
package com.torrobex.sdk.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.torrobex.sdk.config.SdkSettings;

public class DeviceInfo {

    public static String getSerial() {
        // Build.SERIAL exists from API 9 (Gingerbread) on, so older platforms give null.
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
    public static String getSubscriberId(Context context) {
        if (context == null) {
            return null;
        }
        String imsi = null;
        TelephonyManager tm = null;
        if (!hasPhonePermission(context)) {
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
     * Takes the same path as getSubscriberId: it needs READ_PHONE_STATE and a TelephonyManager,
     * and gives null on any missing piece or a refused read.
     */
    public static String getDeviceId(Context context) {
        if (context == null) {
            return null;
        }
        String imei = null;
        TelephonyManager tm = null;
        if (!hasPhonePermission(context)) {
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

    public static String getMacAddress(Context context) {
        if (context == null) {
            return null;
        }
        String mac = null;
        WifiManager wifiMan = null;
        WifiInfo wifiInfo = null;
        // ACCESS_WIFI_STATE is needed, so without it the result is null and no WifiManager is
        // looked up.
        if (!hasWifiPermission(context)) {
            return null;
        }
        if ((wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE)) == null) {
            return null;
        }
        wifiInfo = wifiMan.getConnectionInfo();
        mac = wifiInfo.getMacAddress();
        return mac;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * This is the SDK's own version from SdkSettings, not the platform API level.
     */
    public static int getSdkVersion() {
        return SdkSettings.version;
    }

    /**
     * The app's version name, or null when the package cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The context is used before any check here, so it must be non-null. The result is the name of
     * the current network operator, or null without a TelephonyManager.
     */
    public static String getCarrier(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getNetworkOperatorName();
    }

    /**
     * "tablet" or "phone", the device segment of the ad list URL.
     */
    public static String getDeviceType(Context context) {
        return DeviceUtils.isTablet() ? "tablet" : "phone";
    }

    public static boolean hasPhonePermission(Context context) {
        return hasPermission(context, Manifest.permission.READ_PHONE_STATE);
    }

    public static boolean hasWifiPermission(Context context) {
        return hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE);
    }

    private static boolean hasPermission(Context context, String permission) {
        // checkCallingOrSelfPermission passes when either this app or the process calling into it
        // over IPC holds the permission.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
