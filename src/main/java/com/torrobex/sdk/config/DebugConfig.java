/*
 * Reads a server string from a debug section of a JSON config and prints it through logConfig.
 */
package com.torrobex.sdk.config;

import com.torrobex.sdk.util.Logger;
import org.json.JSONObject;

public class DebugConfig {
    public static DebugConfig fromJson(JSONObject jconfig) {
        // Callers get null for an absent section and must check before calling getServer.
        if (jconfig == null) {
            return null;
        }
        DebugConfig config = new DebugConfig();
        // A missing server key leaves null.
        config.server = jconfig.optString("server", null);
        return config;
    }

    private String server = null;

    public String getServer() { return server; }

    public void logConfig() {
        Logger.debug(" [Debug Config] :");
        Logger.debug(String.format("  [Server] : %s", server == null?"NULL":server));
    }
}
