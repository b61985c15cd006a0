/*
 * Kinds of ad group. parse ignores case and gives UNKNOWN for a null or unrecognised name.
 */
package com.torrobex.sdk.model;

import java.util.Locale;

public enum GroupType {
    UNKNOWN,
    SPLASH,
    STREAM,
    CONTENT,
    FLIP,
    BANNER;
    
    public static GroupType parse(String input) {
        try {
            return GroupType.valueOf(input.toUpperCase(Locale.US));
        } catch(Exception ex) {
            return GroupType.UNKNOWN;
        }
    }
}
