package com.torrobex.sdk.event;

import java.util.Locale;

public enum EventField {
    OS_TYPE,
    OS_VERSION,
    DEVICE_MODEL,
    MANUFACTURER,
    APP_VERSION,
    SDK_VERSION,
    CARRIER,
    IMEI,
    IMSI,
    ANDROID_ID,
    SERIAL_ID,
    MAC,
    LONGITUDE,
    LATITUDE,
    DURATION,
    ITEM_ID,
    REQUESTS;

    /**
     * The field's key in an event's data, e.g. ITEM_ID gives "item_id".
     */
    public static String getKey(EventField field) {
        return field.toString().toLowerCase(Locale.US);
    }
}
