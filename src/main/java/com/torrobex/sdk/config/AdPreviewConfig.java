/*
 * Parses an ad preview section of a JSON config into an object holding one endpoint string, which
 * callers read through getEndpoint and can print with logConfig.
 */
package com.torrobex.sdk.config;

import com.torrobex.sdk.util.Logger;
import org.json.JSONObject;

public class AdPreviewConfig {
    public static AdPreviewConfig fromJson(JSONObject jconfig) {
        // A null section gives null, not an empty config, so callers must check the result.
        if (jconfig == null) {
            return null;
        }
        AdPreviewConfig config = new AdPreviewConfig();
        config.endpoint = jconfig.optString("endpoint", null);
        return config;
    }

    private String endpoint = null;

    public String getEndpoint() { return endpoint; }

    public void logConfig() {
        Logger.debug(" [AD Preview Config] :");
        // NULL is printed when no endpoint was read.
        Logger.debug(String.format("  [Endpoint] : %s", endpoint == null?"NULL":endpoint));
    }
}
