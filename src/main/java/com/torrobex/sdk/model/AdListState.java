package com.torrobex.sdk.model;

/**
 * Progress of an ad list fetch, polled by the splash preview screen.
 */
public enum AdListState {
    NONE,
    GETTING_ADLIST,
    COMPLETE_ADLIST,
    NETWORK_ERROR,
    ERROR
}
