package com.torrobex.sdk;

/**
 * The kind of splash a SplashAD shows, one for each splash request.
 */
public enum ActivityType {
    HYBRID,
    SINGLE_OFFER,
    MULTI_OFFER
}
