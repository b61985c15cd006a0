/*
 * Holds a geographic section of a JSON config, a check interval and an endpoint, which fromJson
 * fills, the getters expose and logConfig prints.
 */
package com.torrobex.sdk.config;

import com.torrobex.sdk.util.Logger;
import org.json.JSONObject;

public class GeographicConfig {
    public static GeographicConfig fromJson(JSONObject jconfig) {
        if (jconfig == null) {
            return null;
        }
        GeographicConfig config = new GeographicConfig();
        // 3600*1000 is 3,600,000; a missing check_interval takes this fallback, the same as the
        // field initializer.
        config.checkInterval = jconfig.optLong("check_interval", 3600*1000);
        config.endpoint = jconfig.optString("endpoint", null);
        return config;
    }

    /**
     * A config made with the default constructor keeps this value.
     */
    private long checkInterval = 3600*1000;
    private String endpoint = null;

    public long getCheckInterval() { return checkInterval; }
    public String getEndpoint() { return endpoint; }

    public void logConfig() {
        Logger.debug(" [Geographic Config] :");
        Logger.debug(String.format("  [Check Interval] : %d", checkInterval));
        // The endpoint prints as NULL when unset.
        Logger.debug(String.format("  [Endpoint] : %s", endpoint == null?"NULL":endpoint));
    }
}
