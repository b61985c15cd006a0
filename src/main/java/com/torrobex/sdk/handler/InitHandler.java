/*
 * Runs SDK startup through the controller's event bus in two steps. start only posts an SDK_INIT
 * event, and the work happens when handleMessage receives a message whose what equals that
 * ordinal. It then records the install state and requests the serving config, whose callback
 * decides whether a DATA_SERVING_CFG_CHANGED event follows.
 */
package com.torrobex.sdk.handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;

import com.torrobex.sdk.config.SdkSettings;
import com.torrobex.sdk.layout.AdSource;
import com.torrobex.sdk.prefetch.EventDispatcher;
import com.torrobex.sdk.prefetch.HttpFetcher;
import com.torrobex.sdk.prefetch.SdkController;
import com.torrobex.sdk.util.Logger;

import org.json.JSONObject;

/**
 * Starts the SDK: tracks the install or upgrade, then fetches the serving config. Once it is saved
 * (or, offline, when one was saved before) DATA_SERVING_CFG_CHANGED starts the session.
 */
public class InitHandler implements SdkController.MessageHandler {

    private SdkController host = null;

    public InitHandler(SdkController host) {
        this.host = host;
    }

    public void start() {
        Bundle data = new Bundle();
        data.putInt("type", EventDispatcher.EventType.SDK_INIT.ordinal());
        host.getBus().dispatch(data);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == EventDispatcher.EventType.SDK_INIT.ordinal()) {
            trackInstall();
            fetchServingConfig();
        }
    }

    /**
     * REGISTER on the first start, UPGRADE on the first start of another SDK version.
     */
    private void trackInstall() {
        SharedPreferences prefs = host.getContext().getSharedPreferences(AdSource.PREFS, Context.MODE_PRIVATE);
        // A missing key reads as 0, which the branch below treats as a first start.
        int version = prefs.getInt("sdk_version", 0);
        // A matching stored version means this version was already tracked, so nothing is sent or
        // written.
        if (version == SdkSettings.version) {
            return;
        }
        if (version == 0) {
            host.getEventTracker().trackRegister();
        } else {
            host.getEventTracker().trackUpgrade();
        }
        // Written only after tracking, so each version is reported once; apply saves
        // asynchronously.
        prefs.edit().putInt("sdk_version", SdkSettings.version).apply();
    }

    private void fetchServingConfig() {
        host.getTaskRunner().fetch(SdkSettings.adConfigUrl, null, new HttpFetcher.FetchCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                // Stored and saved before notifying, so handlers of the change event read the new
                // response.
                host.getConfig().setAdResponse(data);
                host.getConfig().save();
                notifyChanged();
            }

            @Override
            public void onFailure(int httpStatus) {
                Logger.warn("serving config not fetched [%d]", httpStatus);
                // With no response held, no change event is sent, so nothing that waits for it
                // starts.
                if (host.getConfig().getAdResponse() != null) {
                    notifyChanged();
                }
            }
        });
    }

    private void notifyChanged() {
        Bundle data = new Bundle();
        data.putInt("type", EventDispatcher.EventType.DATA_SERVING_CFG_CHANGED.ordinal());
        host.getBus().dispatch(data);
    }
}
