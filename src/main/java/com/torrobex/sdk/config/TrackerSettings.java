package com.torrobex.sdk.config;

import org.json.JSONObject;

public class TrackerSettings {
    private long flushDelay = 60000L;
    private long minVideoViewDuration = 3000L;
    private String uploadUrl = null;
    private boolean enabled = true;

    public static TrackerSettings fromJson(JSONObject jconfig) {
        if (jconfig == null) {
            return null;
        }
        TrackerSettings settings = new TrackerSettings();
        settings.flushDelay = jconfig.optLong("flush_delay", settings.flushDelay);
        settings.minVideoViewDuration = jconfig.optLong("min_video_view", settings.minVideoViewDuration);
        settings.uploadUrl = jconfig.optString("upload_url", null);
        settings.enabled = jconfig.optBoolean("enabled", true);
        return settings;
    }

    public long getFlushDelay() {
        return flushDelay;
    }

    public long getMinVideoViewDuration() {
        return minVideoViewDuration;
    }

    /**
     * The store's option is where it uploads events; null keeps them on disk.
     */
    public String getStoreOption() {
        return uploadUrl;
    }

    /**
     * False when the server turns event tracking off; events are then not stored.
     */
    public boolean isEnabled() {
        return enabled;
    }
}
