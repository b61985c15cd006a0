/*
 * Turns an asset section of a JSON config into an object holding a url and an updated time; getUrl
 * exposes the url and logConfig prints both.
 */
package com.torrobex.sdk.config;

import com.torrobex.sdk.util.Logger;
import org.json.JSONObject;

public class AssetConfig {
    public static AssetConfig fromJson(JSONObject jconfig) {
        // Null input returns null, not a config holding the defaults.
        if (jconfig == null) {
            return null;
        }
        AssetConfig config = new AssetConfig();
        config.url = jconfig.optString("url", null);
        // A missing updated_time key leaves 0, and getUrl is the only getter, so this value is
        // only seen through logConfig.
        config.updatedTime = jconfig.optLong("updated_time", 0);
        return config;
    }

    private String url = null;
    private long updatedTime = 0;

    public String getUrl() { return url; }

    public void logConfig() {
        Logger.debug(" [Asset Config] :");
        Logger.debug(String.format("  [Url] : %s", url == null?"NULL":url));
        Logger.debug(String.format("  [Updated Time] : %d", updatedTime));
    }
}
