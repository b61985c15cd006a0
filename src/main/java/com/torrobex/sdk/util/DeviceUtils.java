package com.torrobex.sdk.util;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

/**
 * Device facts that need no Context; they read the system configuration.
 */
public class DeviceUtils {

    /**
     * The platform API level, the version segment of the ad list URL.
     */
    public static int getVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isTablet() {
        int size = Resources.getSystem().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Tablet text sizes are used as given for a 720 px wide layout, not scaled by density.
     */
    public static boolean isFixedTextSize() {
        return isTablet();
    }

    /**
     * Video ads need the TextureView and MediaPlayer of Android 4.0 or later.
     */
    public static boolean isUnsupportedDevice() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
