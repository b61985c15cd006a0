/*
 * Parses a placement hierarchy section of a JSON config into an updated time and a url, with a
 * getter for each and a debug dump of both.
 */
package com.torrobex.sdk.config;

import com.torrobex.sdk.util.Logger;
import org.json.JSONObject;

public class PlacementHierarchyConfig {
    public static PlacementHierarchyConfig fromJson(JSONObject jconfig) {
        // Null input returns null instead of a config with defaults.
        if (jconfig == null) {
            return null;
        }
        PlacementHierarchyConfig config = new PlacementHierarchyConfig();
        // A missing updated_time becomes 0, and a missing url becomes null.
        config.updatedTime = jconfig.optLong("updated_time", 0);
        config.url = jconfig.optString("url", null);
        return config;
    }

    private long updatedTime = 0;
    private String url = null;

    public long getUpdatedTime() { return updatedTime; }
    public String getUrl() { return url; }

    public void logConfig() {
        Logger.debug(" [Placement Hierarchy Config] :");
        Logger.debug(String.format("  [Updated Time] : %d", updatedTime));
        Logger.debug(String.format("  [Url] : %s", url == null?"NULL":url));
    }
}
