/*
 * Decides whether a placement is still inside its guard time since its last request, and records
 * request times for that check. Both paths find the placement's ad group through adSource and read
 * guard times from the AdResponse held in timeStore. A placement key "group-placement" is tried
 * first and the bare group name as the fallback. Times are written to both timeStore and adSource
 * but read back only from timeStore.
 */
package com.torrobex.sdk.cache;

import com.torrobex.sdk.config.AdResponse;
import com.torrobex.sdk.config.SdkSettings;
import com.torrobex.sdk.layout.AdSource;
import com.torrobex.sdk.model.AdGroup;
import com.torrobex.sdk.prefetch.AdManager;
import com.torrobex.sdk.util.Logger;
import com.torrobex.sdk.util.StringUtils;

public class RequestGuard {
    private AdManager.Store timeStore = null;
    private AdSource adSource = null;

    public RequestGuard(AdSource adSource,
                        AdManager.Store timeStore) {
        this.adSource = adSource;
        this.timeStore = timeStore;
    }

    public boolean isInGuardTime(String placementId) {
        if (StringUtils.isEmpty(placementId)) {
            // An empty placement or one without a named group counts as guarded, so it is held
            // back rather than allowed.
            return true;
        }

        AdGroup p = this.findProfile(placementId);
        String groupName = null;
        if (p != null) {
            groupName = p.getName();
        }

        if (StringUtils.isEmpty(groupName)) {
            return true;
        }

        boolean result = false;
        // The placement's own guard time is used if it is not zero, otherwise the group's; zero
        // from both means no guard.
        long guardTime = this.getGuardTime(groupName, placementId);

        if (guardTime == 0) {
            return result;
        }

        String key = this.buildKey(groupName, placementId);
        long lastRequest = this.timeStore.getLong(key);

        if (lastRequest <= 0) {
            // With no time stored for the placement, the group's last request time is used
            // instead, still against the guard time chosen above.
            key = this.keyFor(groupName);
            lastRequest = this.timeStore.getLong(key);

            if (lastRequest <= 0) {
                return result;
            }
        }

        long now = System.currentTimeMillis();

        // Math.abs makes a stored time in the future count by its distance too. Guard 30000 with
        // the last request 12000 ms ago gives 12000 < 30000, so the placement is still guarded.
        result = Math.abs(now - lastRequest) < guardTime;

        if (SdkSettings.isDevelop) {
        	Logger.warn("requestKey[%s] isInGuardTime[%s], request interval[%d], serverGuardTime[%d]", key, result, Math.abs(now - lastRequest) , guardTime);
        }

        return result;
    }

    public void recordRequest(String placementId, long requestAt) {
        AdGroup p = this.findProfile(placementId);
        String groupName = null;
        if (p != null) {
            groupName = p.getName();
        }

        if (adSource == null
        	|| StringUtils.isEmpty(groupName) 
        	|| StringUtils.isEmpty(placementId)) {
            return;
        }

        AdResponse prefetch = timeStore.getAdResponse();
        // Without a guard-time table in the response nothing is recorded.
        if (prefetch == null || prefetch.getGuardTimes() == null) {
            return;
        }

        long guardTime = prefetch.getPlacementGuardTime(placementId);
        // Each key is written only when its level has a nonzero guard time, so both the placement
        // and group keys can be set by one request.
        if (guardTime != 0) {
            String key = this.buildKey(groupName, placementId);
            this.storeTime(key, requestAt);
        }

        guardTime = prefetch.getGroupGuardTime(groupName);
        if (guardTime != 0) {
            String key = this.buildKey(groupName, null);
            this.storeTime(key, requestAt);
        }
    }

    private void storeTime(String key, long time) {
        timeStore.putLong(key, time);
        adSource.putLong(key, time);
    }

    private long getGuardTime(String profileName, String placementId) {
        if (adSource == null) {
            return 0;
        }

        long result = 0;
        AdResponse prefetch = timeStore.getAdResponse();
        if (prefetch != null) {
            result = prefetch.getPlacementGuardTime(placementId);

            if (result == 0) {
                result = prefetch.getGroupGuardTime(profileName);
            }
        }

        return result;
    }

    private AdGroup findProfile(String placementId) {
        return adSource.getAdGroup(placementId);
    }

    private String keyFor(String profileName) {
        return this.buildKey(profileName, null);
    }

    private String buildKey(String profileName, String placementId) {
        // A null placement gives the group name alone; otherwise group "home" and placement "p1"
        // give "home-p1".
        if (placementId == null) {
            return profileName;
        }

        return new StringBuilder(String.valueOf(profileName)).append("-").append(placementId).toString();
    }
}
