/*
 * Builds the address of the ad list request from the controller's config and app config, or
 * returns null when it cannot. With a category the path is
 * host/adlist/deviceType/category/versionCode; without one it is
 * host/adlist/deviceType/versionCode. The shorter form is used only when the app config has a
 * placement id and no external URL.
 */
package com.torrobex.sdk.util;

import com.torrobex.sdk.config.AdResponse;
import com.torrobex.sdk.prefetch.SdkController;

public class AdListUrl {
    public static String buildAdListUrl(SdkController binder) {
        if (binder == null || binder.getConfig() == null || binder.getAppConfig() == null) {
            return null;
        }
        String trackHost = binder.getConfig().getServerHost();
        if (trackHost == null) {
            return null;
        }

        String deviceType;
        if (binder.getConfig() != null) {
            deviceType = binder.getConfig().getDeviceType();
        } else {
            deviceType = DeviceInfo.getDeviceType(binder.getContext());
        }

        String categoryName = null;
        if (binder.getConfig().getCategory() != null) {
            categoryName = binder.getConfig().getCategory().getGroup();
        }
        // Test mode replaces both the category group and any custom category with "TEST". Outside
        // test mode, a custom category wins over the group.
        if (binder.getConfig().isTestMode()) {
            categoryName = "TEST";
        } else {
            if (binder.getConfig().getCustomCategory() != null) {
                categoryName = binder.getConfig().getCustomCategory();
            }
        }

        String url = null;
        if (categoryName != null) {
            url = String.format("%s/adlist/%s/%s/%s",
                    trackHost, deviceType, categoryName, DeviceUtils.getVersionCode());
        } else {
            AdResponse response = binder.getAppConfig();
            // An app config with an external URL gets no ad list URL, even when it also has a
            // placement id.
            if (response.getExternalUrl() != null) {
                return null;
            } else if (response.getPlacementId() != null) {
                url = String.format("%s/adlist/%s/%s", trackHost, deviceType, DeviceUtils.getVersionCode());
            } else {
                return null;
            }
        }

        return url;
    }
}
