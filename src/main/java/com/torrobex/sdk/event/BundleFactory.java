package com.torrobex.sdk.event;

import android.os.Bundle;

import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.prefetch.EventDispatcher;
import com.torrobex.sdk.triggerresponse.TriggerResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the bus bundle of an ad event and the tracked JSON of ad and video view events.
 */
public class BundleFactory {

    /**
     * The data of a FETCH event: the profile that became ready.
     */
    public static JSONObject toJson(ADProfile profile) {
        JSONObject json = new JSONObject();
        try {
            json.put(EventField.getKey(EventField.ITEM_ID), profile.getId());
        } catch (JSONException e) {
            // an int under a non-null key is always accepted
        }
        return json;
    }

    /**
     * An AD_EVENT for the bus: the event, the profile id as "adid", the placement, the position and
     * the response to run.
     */
    public static Bundle create(ADProfile profile, EventType event, int position, String placement,
            TriggerResponse response) {
        Bundle data = new Bundle();
        data.putInt("type", EventDispatcher.EventType.AD_EVENT.ordinal());
        data.putInt("ad_event_type", event.ordinal());
        data.putInt("adid", profile.getId());
        data.putString("placement", placement);
        data.putInt("position", position);
        data.putParcelable("response", response);
        return data;
    }

    public static JSONObject toAdEventJson(Bundle data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(EventField.getKey(EventField.ITEM_ID), data.getInt("adid"));
        json.putOpt("placement", data.getString("placement"));
        json.put("position", data.getInt("position"));
        return json;
    }

    /**
     * Every value of a VIDEO_VIEW bundle but its "type", under the same keys.
     */
    public static JSONObject toVideoViewJson(Bundle data) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : data.keySet()) {
            if (!"type".equals(key)) {
                json.put(key, JSONObject.wrap(data.get(key)));
            }
        }
        return json;
    }
}
