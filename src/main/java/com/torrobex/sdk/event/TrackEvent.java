/*
 * Builds one event as JSON. The constructor fixes the header values and the time; put and putAll
 * collect the data fields; toJson writes the header keys in a fixed order and then nests the
 * fields under "data".
 */
package com.torrobex.sdk.event;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tracked event: who and when in the header, the fields in "data".
 */
public class TrackEvent {
    /**
     * Insertion order is kept, and a repeated key overwrites the earlier value.
     */
    private Map<String, Object> data = new LinkedHashMap<String, Object>();
    private Object[] values = null;

    public TrackEvent(String appId, int batchSize, EventType type, int sourceId, String profileId,
            EventCategory category, String sessionKey, int version) {
        this(appId, batchSize, EventType.toLowerName(type), sourceId, profileId, category, sessionKey, version);
    }

    /**
     * The type is the event's lower-case name, or a custom tag.
     */
    public TrackEvent(String appId, int batchSize, String type, int sourceId, String profileId,
            EventCategory category, String sessionKey, int version) {
        // Position matters: each slot pairs with the name at the same index in toJson, and the
        // time is taken at construction, not when the JSON is written.
        values = new Object[] {
            appId, batchSize, type, sourceId, profileId, category.toString().toLowerCase(Locale.US), sessionKey,
            version, System.currentTimeMillis()
        };
    }

    public TrackEvent put(EventField field, Object value) {
        data.put(EventField.getKey(field), value);
        return this;
    }

    public TrackEvent putAll(JSONObject fields) {
        if (fields != null) {
            Iterator<String> keys = fields.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Keys are copied as they are, so they can replace fields set by put.
                data.put(key, fields.opt(key));
            }
        }
        return this;
    }

    public JSONObject toJson() throws JSONException {
        String[] names = {
            "app_id", "batch", "type", "source_id", "profile_id", "category", "session", "version", "time"
        };
        JSONObject json = new JSONObject();
        for (int i = 0; i < names.length; ++i) {
            // putOpt skips nulls, so a null profile id leaves "profile_id" out.
            json.putOpt(names[i], values[i]);
        }
        JSONObject fields = new JSONObject();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            // A field whose value is null is dropped as well.
            fields.putOpt(e.getKey(), e.getValue());
        }
        json.put("data", fields);
        return json;
    }
}
