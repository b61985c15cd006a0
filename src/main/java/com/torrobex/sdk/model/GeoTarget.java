/*
 * Reads a geographic target from optional "geo_group" and "geo_id" keys. A missing or unreadable
 * "geo_group" gives a null group, and a missing or non-numeric "geo_id" gives 0.
 */
package com.torrobex.sdk.model;

import org.json.JSONObject;

import com.torrobex.sdk.util.Logger;

public class GeoTarget {
    private String group = null;
    private int geoId = 0;

    public static GeoTarget parse(JSONObject input) {
        GeoTarget target = null;

        try {
            target = new GeoTarget();
            target.group = input.optString("geo_group", null);
            target.geoId = input.optInt("geo_id", 0);
        } catch (Exception ex) {
            // A null input throws here, and the error is logged in every build before null is
            // returned.
            Logger.error(ex);
            target = null;
        }
        return target;
    }

    public String getGroup() {
        return group;
    }

    public int getGeoId() {
        return geoId;
    }
}
