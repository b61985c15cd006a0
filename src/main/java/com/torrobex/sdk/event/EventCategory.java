/*
 * Event categories; TrackEvent writes each one lower-cased as "category".
 */
package com.torrobex.sdk.event;

public enum EventCategory {
    APP,
    AD,
    CUSTOM,
    ADREQ
}
