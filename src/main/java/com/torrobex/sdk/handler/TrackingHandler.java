/*
 * Passes each tracking message to the host's event tracker as a custom event, turning the "data"
 * string into a JSON object first.
 */
package com.torrobex.sdk.handler;

import android.os.Bundle;
import android.os.Message;

import com.torrobex.sdk.prefetch.SdkController;
import com.torrobex.sdk.util.Logger;

import org.json.JSONObject;

/**
 * Records the app's own events: EVENT_TRACKING carries the event's name ("tag") and its JSON
 * ("data").
 */
public class TrackingHandler implements SdkController.MessageHandler {

    private SdkController host = null;

    public TrackingHandler(SdkController host) {
        this.host = host;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        try {
            String json = data.getString("data");
            // A missing "data" entry tracks the event with null data. A string that is not valid
            // JSON throws, so the event is dropped and only logged.
            host.getEventTracker().trackCustom(data.getString("tag"), json == null ? null : new JSONObject(json));
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
