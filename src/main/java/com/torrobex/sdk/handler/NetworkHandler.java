package com.torrobex.sdk.handler;

import android.os.Message;

import com.torrobex.sdk.config.SdkSettings;
import com.torrobex.sdk.event.NetworkType;
import com.torrobex.sdk.prefetch.EventDispatcher;
import com.torrobex.sdk.prefetch.SdkController;
import com.torrobex.sdk.triggerresponse.ThirdPartyTrackingHandler;
import com.torrobex.sdk.triggerresponse.TriggerHostFactory;

/**
 * Follows the network: its type ("network", an event.NetworkType code) sets the download
 * strategy, and a new strategy prefetches again (or, with no network, cancels the downloads). A
 * usable network also sends the third-party tracking queued while offline.
 */
public class NetworkHandler implements SdkController.MessageHandler {

    private SdkController host = null;

    public NetworkHandler(SdkController host) {
        this.host = host;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == EventDispatcher.EventType.NETWORK_CHANGED.ordinal()) {
            int network = msg.getData().getInt("network");
            host.getSessionState().setNetworkType(network);
            host.getDownloadStrategy().setNetworkFlags(network);
            if (NetworkType.isValid(network)) {
                ThirdPartyTrackingHandler.flushCachedTracking(SdkSettings.isDevelop, TriggerHostFactory.create(host));
            }
        } else {
            host.getPrefetcher().schedulePrefetch();
        }
    }
}
