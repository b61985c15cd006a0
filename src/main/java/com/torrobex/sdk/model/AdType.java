/*
 * Ad format names, with UNKNOWN as the fallback value.
 */
package com.torrobex.sdk.model;

import java.util.Locale;

public enum AdType {
    UNKNOWN,
    SPLASH,
    CARD,
    STREAM,
    CONTENT,
    BANNER;
    
    /**
     * Matching ignores case because the input is upper-cased with Locale.US. A null input or a
     * name that matches no constant lands in the catch and gives UNKNOWN.
     */
    public static AdType parse(String input) {
        try {
            return AdType.valueOf(input.toUpperCase(Locale.US));
        } catch(Exception ex) {
            return AdType.UNKNOWN;
        }
    }
}
