/*
 * Parses a server response holding a declared "count", an optional "server_time" and an "items"
 * array into a list of ADProfile objects. Only profiles that parse and report themselves valid are
 * kept. Any exception makes parse return null in place of a partial list.
 */
package com.torrobex.sdk.model;

import java.util.ArrayList;
import java.util.List;

import com.torrobex.sdk.config.SdkSettings;
import com.torrobex.sdk.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdProfileList {
    private int count = 0;
    private List<ADProfile> profiles = null;
    private long serverTime = 0;

    private AdProfileList() {
        profiles = new ArrayList<ADProfile>();
    }

    public static AdProfileList parse(JSONObject data) {
        AdProfileList list = null;

        try {
            list = new AdProfileList();
            list.count = data.getInt("count");

            if(data.has("server_time")) {
                list.serverTime = data.getLong("server_time");
            }

            JSONArray array = data.getJSONArray("items");
            // The loop runs to the declared count, not to the array length. If count is larger
            // than the number of items, getJSONObject throws and the whole list becomes null. If
            // count is smaller, the extra items are ignored.
            int nodeCount = list.count;
            for(int i = 0; i < nodeCount; ++i) {
                ADProfile ad = ADProfile.parse(array.getJSONObject(i));
                // Skipped profiles still count in getCount, so getProfiles can hold fewer entries
                // than that number.
                if(ad == null) continue;
                if(!ad.isValid()) continue;

                list.profiles.add(ad);
            }
        } catch (Exception ex) {
            // The failure is logged only in develop builds.
            if(SdkSettings.isDevelop) {
                Logger.error(ex);
            }

            list = null;
        }
        return list;
    }

    public int getCount() {
        return count;
    }

    public List<ADProfile> getProfiles() {
        return profiles;
    }

    public long getServerTime() {
        return this.serverTime;
    }
}
