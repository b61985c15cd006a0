package com.torrobex.sdk.listener;

/**
 * Hears what the core tracks: every stored event, download errors and serving config changes.
 */
public interface TrackListener {
    public void onEvent(String event);
    public void report(String message);
    public void onConfigChanged();
}
