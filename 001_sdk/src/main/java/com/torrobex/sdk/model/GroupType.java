package com.torrobex.sdk.model;

public enum GroupType {
    UNKNOWN,
    SPLASH,
    STREAM,
    CONTENT,
    FLIP,
    BANNER;
    
    public static GroupType parse(String input) {
        try {
            return GroupType.valueOf(input.toUpperCase());
        } catch(Exception ex) {
            return GroupType.UNKNOWN;
        }
    }
}
