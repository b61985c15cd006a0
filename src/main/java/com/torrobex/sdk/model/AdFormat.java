package com.torrobex.sdk.model;

/**
 * How the host presents an ad, handed to each card; distinct from ADProfile.Format, the creative's
 * own format.
 */
public enum AdFormat {
    VIEW,
    STREAM,
    MULTIOFFER,
    SPLASH,
    BANNER
}
