package com.torrobex.sdk.config.campaign;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Effect settings a campaign applies to the profiles of one ad group.
 */
public class CampaignSettings {
    private long dismissTime = 0;
    private String[] hideTypes = new String[0];

    /**
     * "hide_types" lists "VIDEO" and/or "IMAGE": the profile kinds that get the dismiss time.
     */
    public static CampaignSettings fromJson(JSONObject jconfig) {
        if (jconfig == null) {
            return null;
        }
        CampaignSettings settings = new CampaignSettings();
        settings.dismissTime = jconfig.optLong("dismiss_time", 0);
        JSONArray types = jconfig.optJSONArray("hide_types");
        if (types != null) {
            settings.hideTypes = new String[types.length()];
            for (int i = 0; i < types.length(); ++i) {
                settings.hideTypes[i] = types.optString(i);
            }
        }
        return settings;
    }

    public long getDismissTime() {
        return dismissTime;
    }

    /**
     * Never null.
     */
    public String[] getHideTypes() {
        return hideTypes;
    }
}
