/*
 * Names the kinds of ad event and maps them to and from lowercase text.
 */
package com.torrobex.sdk.event;

import java.util.Locale;

public enum EventType {
    UNKNOWN,
    REGISTER,
    UPGRADE,
    OPEN,
    CLOSE,
    FETCH,
    IMPRESSION,
    CLICK,
    VIDEO_VIEW,
    REMOVE,
    MUTE,
    UNMUTE,
    REPLAY,
    AD_REQUEST,
    MULTI;

    public static EventType parse(String type) {
        // Matching ignores case and uses Locale.US, so the mapping does not change with the device
        // locale; null or any unmatched text gives UNKNOWN.
        try {
            return EventType.valueOf(type.toUpperCase(Locale.US));
        }
        catch(Exception e) {
            // Do nothing
        }
        return EventType.UNKNOWN;
    }

    public static String toLowerName(EventType type) {
        return type.toString().toLowerCase(Locale.US);
    }
}
