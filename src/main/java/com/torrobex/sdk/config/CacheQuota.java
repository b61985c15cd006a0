package com.torrobex.sdk.config;

import org.json.JSONObject;

/**
 * How far ahead, in ms, profiles are cached, per ad group name with a "default" for the rest.
 */
public class CacheQuota {
    private JSONObject quotas = null;

    public static CacheQuota fromJson(JSONObject jconfig) {
        CacheQuota quota = new CacheQuota();
        quota.quotas = jconfig != null ? jconfig : new JSONObject();
        return quota;
    }

    /**
     * 0 when neither the group nor "default" is set, which means no limit.
     */
    public long getQuota(String groupName) {
        return quotas.optLong(groupName, quotas.optLong("default", 0));
    }
}
