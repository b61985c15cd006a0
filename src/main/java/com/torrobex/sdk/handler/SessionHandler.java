/*
 * Reacts to session and data messages from the SDK controller by refreshing the prefetcher, asset
 * cache, event tracker and session state held by the host. The message's "type" ordinal picks the
 * branch. Serving-config changes rebuild asset info from the latest ad response and restart the
 * session. Placement messages update which ad group is active and prefetch for it.
 */
package com.torrobex.sdk.handler;

import android.os.Bundle;
import android.os.Message;

import com.torrobex.sdk.config.AdResponse;
import com.torrobex.sdk.model.AdGroup;
import com.torrobex.sdk.prefetch.EventDispatcher;
import com.torrobex.sdk.prefetch.SdkController;

public class SessionHandler implements SdkController.MessageHandler {

    private SdkController host = null;

    public SessionHandler(SdkController sdkController) {
        this.host = sdkController;
    }

    @Override
    public void handleMessage(Message msg) {

        Bundle data = msg.getData();
        // "type" holds an ordinal of EventDispatcher.EventType.
        EventDispatcher.EventType type = EventDispatcher.EventType.values()[data.getInt("type")];

        switch (type) {
            case DATA_ASSET_READY:
                onAssetReady(data);
                break;
            case DATA_ADLIST_CHANGED:
                onAdListChanged(data);
                break;
            case DATA_PH_CFG_CHANGED:
                onPlacementConfigChanged(data);
                break;
            case DATA_SERVING_CFG_CHANGED:
                onServingConfigChanged(data);
                break;
            case ACTIVE_PLACEMENT:
                onActivePlacement(data);
            default:
                break;
        }
    }

    private void onServingConfigChanged(Bundle data) {

        // With no ad response yet, nothing below runs and the session is not started.
        AdResponse config = this.host.getConfig().getAdResponse();
        if(null == config) {
            return;
        }

        // refresh assets info
        this.host.getAssetCache().updateAssets(config.getAssets());
        this.host.getAssetCache().updateSettings(config.getAssetSettings());

        // Assets are updated before the prefetcher refresh and the tracker start. The session
        // starts last, after the app's callback, if set, hears of the change.
        this.host.getPrefetcher().refresh();
        this.host.getEventTracker().start();

        if(null != this.host.getAdCallback()) 
            this.host.getAdCallback().onConfigChanged();

        host.startSession();
    }

    private void onPlacementConfigChanged(Bundle data) {
        this.host.getPrefetcher().refresh();
        this.host.getPrefetcher().schedulePrefetch();
    }

    private void onAdListChanged(Bundle data) {

        this.host.getPrefetcher().refresh();
        this.host.getPrefetcher().schedulePrefetch();

        // Only in the background is the config also told about the new list, and only after the
        // prefetch is scheduled.
        if(this.host.getSessionState().getVisibility() == SdkController.ContextState.Visibility.BACKGROUND) {
            this.host.getConfig().handleBackgroundAdListChange();
        }
    }

    private void onAssetReady(Bundle data) {

        // Only marks the prefetcher ready; the message's data is not read.
        this.host.getPrefetcher().setReady(true);  
    }

    private void onActivePlacement(Bundle data) {

        String placement = data.getString("placement");
        String curAdGroup = this.host.getSessionState().getActiveId();
        AdGroup actGroup = this.host.getConfig().getAdGroup(placement);

        // The pending id is set before the group check, so it is recorded even for a placement
        // with no ad group.
        this.host.getSessionState().setPendingId(placement);

        if(null == actGroup) {
            return;
        }

        // Example: the active group is "g1" and the placement maps to "g2", so the active group
        // becomes g2 and a prefetch is scheduled; if the placement maps to "g1" again, nothing
        // changes.
        if(null == curAdGroup || !actGroup.getName().equals(curAdGroup)) {
            this.host.getSessionState().setActiveId(actGroup.getName());

            // the active ad group changed
            host.getPrefetcher().schedulePrefetch();
        }
    }
}
