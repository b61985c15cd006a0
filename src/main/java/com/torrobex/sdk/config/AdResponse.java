/*
 * Turns the downloaded config JSON into one object; fromJson is the only place its fields and the
 * asset limits are written. Nested sections are parsed by their own types' fromJson methods, which
 * receive null when a key is absent. campaigns, guard_times and streams stay raw JSON that the
 * lookup methods search on each call. Getters return the stored objects as they are, and a missing
 * key leaves its field at the initializer's value.
 */
package com.torrobex.sdk.config;

import com.torrobex.sdk.config.campaign.CampaignSettings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The serving config: cache, prefetch and serving rules, tracker settings, and the configs of the
 * other downloads (assets, placement hierarchy, debug, geography).
 */
public class AdResponse {

    /**
     * Limits of the asset cache in bytes.
     */
    public static class AssetSettings {
        /**
         * 300 MB (314,572,800 bytes) in memory and 50 MB on disk, unless "cache" overrides them.
         */
        private long memoryLimit = 300L * 1024L * 1024L;
        private long diskLimit = 50L * 1024L * 1024L;

        public long getMemoryLimit() {
            return memoryLimit;
        }

        public long getDiskLimit() {
            return diskLimit;
        }
    }

    private boolean prefetchEnabled = true;
    private AssetSettings assetSettings = new AssetSettings();
    private CacheQuota cacheQuota = null;
    private ProfileFilter profileFilter = null;
    private Map<String, Integer> profileTtlMap = null;
    private JSONObject campaigns = null;
    private TrackerSettings trackerSettings = null;
    private String externalUrl = null;
    private String placementId = null;
    private JSONObject guardTimes = null;
    private AssetConfig assets = null;
    private DebugConfig debugConfig = null;
    private GeographicConfig geographicConfig = null;
    private PlacementHierarchyConfig placementHierarchyConfig = null;
    private String marqueeText = null;
    private JSONObject streams = null;

    /**
     * Returns null for null input; every key is optional.
     */
    public static AdResponse fromJson(JSONObject jconfig) {
        if (jconfig == null) {
            return null;
        }
        AdResponse response = new AdResponse();
        // Prefetching stays on when "prefetch" is absent.
        response.prefetchEnabled = jconfig.optBoolean("prefetch", true);
        JSONObject cache = jconfig.optJSONObject("cache");
        if (cache != null) {
            // A key missing from "cache" keeps the default above: {"cache":{"disk_limit":1048576}}
            // gives a 1 MB disk limit and still 300 MB in memory.
            response.assetSettings.memoryLimit = cache.optLong("memory_limit", response.assetSettings.memoryLimit);
            response.assetSettings.diskLimit = cache.optLong("disk_limit", response.assetSettings.diskLimit);
        }
        response.cacheQuota = CacheQuota.fromJson(jconfig.optJSONObject("cache_quota"));
        response.profileFilter = ProfileFilter.fromJson(jconfig.optJSONObject("profile_filter"));
        JSONObject ttl = jconfig.optJSONObject("profile_ttl");
        if (ttl != null) {
            // The map exists only when "profile_ttl" does, so getProfileTtlMap returns null
            // otherwise. A value that is not a number is stored as 0 by optInt.
            response.profileTtlMap = new HashMap<String, Integer>();
            Iterator<String> keys = ttl.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                response.profileTtlMap.put(key, ttl.optInt(key));
            }
        }
        response.campaigns = jconfig.optJSONObject("campaigns");
        response.trackerSettings = TrackerSettings.fromJson(jconfig.optJSONObject("tracker"));
        // With a null fallback, a missing key leaves the field null, so readers of this and the
        // other optString fields must check for null.
        response.externalUrl = jconfig.optString("external_url", null);
        response.placementId = jconfig.optString("placement_id", null);
        response.guardTimes = jconfig.optJSONObject("guard_times");
        response.assets = AssetConfig.fromJson(jconfig.optJSONObject("assets"));
        response.debugConfig = DebugConfig.fromJson(jconfig.optJSONObject("debug"));
        response.geographicConfig = GeographicConfig.fromJson(jconfig.optJSONObject("geographic"));
        response.placementHierarchyConfig =
                PlacementHierarchyConfig.fromJson(jconfig.optJSONObject("placement_hierarchy"));
        response.marqueeText = jconfig.optString("marquee", null);
        response.streams = jconfig.optJSONObject("streams");
        return response;
    }

    public boolean isPrefetchEnabled() {
        return prefetchEnabled;
    }

    public AssetSettings getAssetSettings() {
        return assetSettings;
    }

    public long getCacheMemoryLimit() {
        return assetSettings.getMemoryLimit();
    }

    public long getCacheDiskLimit() {
        return assetSettings.getDiskLimit();
    }

    /**
     * Never null; without "cache_quota" no profile exceeds it.
     */
    public CacheQuota getCacheQuota() {
        return cacheQuota;
    }

    public ProfileFilter getProfileFilter() {
        return profileFilter;
    }

    public Map<String, Integer> getProfileTtlMap() {
        return profileTtlMap;
    }

    /**
     * Null when the ad group has no campaign settings.
     */
    public CampaignSettings getCampaignSettings(String groupId) {
        // Parses the group's entry anew on each call; a group absent from "campaigns" passes null
        // to CampaignSettings.fromJson.
        return campaigns == null || groupId == null ? null
                : CampaignSettings.fromJson(campaigns.optJSONObject(groupId));
    }

    public TrackerSettings getTrackerSettings() {
        return trackerSettings;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public String getPlacementId() {
        return placementId;
    }

    public JSONObject getGuardTimes() {
        return guardTimes;
    }

    /**
     * In ms; 0 when the placement has none.
     */
    public long getPlacementGuardTime(String placementId) {
        return guardTime("placements", placementId);
    }

    public long getGroupGuardTime(String groupName) {
        return guardTime("groups", groupName);
    }

    private long guardTime(String kind, String key) {
        // Example: with {"placements":{"p1":5000}}, getPlacementGuardTime("p1") gives 5000 and
        // "p2" gives 0. Any group name also gives 0 while "groups" is missing.
        JSONObject times = guardTimes == null ? null : guardTimes.optJSONObject(kind);
        return times == null || key == null ? 0 : times.optLong(key, 0);
    }

    public AssetConfig getAssets() {
        return assets;
    }

    public DebugConfig getDebugConfig() {
        return debugConfig;
    }

    public GeographicConfig getGeographicConfig() {
        return geographicConfig;
    }

    public PlacementHierarchyConfig getPlacementHierarchyConfig() {
        return placementHierarchyConfig;
    }

    /**
     * The text the video cards scroll; null shows none.
     */
    public String getMarqueeText() {
        return marqueeText;
    }

    /**
     * A stream placement's setting ("prefetch_count", "min_position" or "max_count"), or the
     * fallback when the placement has none.
     */
    public int getStreamSetting(String placement, String key, int fallback) {
        JSONObject stream = streams == null || placement == null ? null : streams.optJSONObject(placement);
        // Example: with {"streams":{"feed":{"max_count":3}}}, getStreamSetting("feed",
        // "max_count", 10) returns 3 and getStreamSetting("feed", "min_position", 2) returns 2;
        // any other placement returns its fallback.
        return stream == null ? fallback : stream.optInt(key, fallback);
    }
}
