/*
 * Turns network flags into a download strategy and announces changes on the controller's event
 * bus. The strategy is only recomputed when the flags differ from the stored ones, and an event is
 * only sent when the computed strategy differs too.
 */
package com.torrobex.sdk.prefetch;

import android.os.Bundle;

import com.torrobex.sdk.event.NetworkType;
import com.torrobex.sdk.prefetch.EventDispatcher.EventType;

public class DownloadStrategyManager {
    public enum Strategy { NONE, IMAGE_FIRST, VIDEO_FIRST }

    private Strategy strategy = Strategy.NONE;
    private int networkFlags = 0;
    private SdkController controller = null;

    public DownloadStrategyManager(SdkController controller) {
        this.controller = controller;
    }

    public void setNetworkFlags(int networkFlags) {
        boolean needUpdate = (this.networkFlags != networkFlags);

        if (needUpdate) {
            this.networkFlags = networkFlags;
            updateStrategy();
        }
    }

    public Strategy getStrategy() {
        return strategy;
    }

    /**
     * Invalid flags give NONE, allowed ones give IMAGE_FIRST, and any other valid flags give
     * VIDEO_FIRST.
     */
    private void updateStrategy() {
        Strategy newStrategy = Strategy.NONE;
        if (!NetworkType.isValid(this.networkFlags)) {
            newStrategy = Strategy.NONE;
        } else if (NetworkType.isAllowed(this.networkFlags)) {
            newStrategy = Strategy.IMAGE_FIRST;
        } else {
            newStrategy = Strategy.VIDEO_FIRST;
        }

        if (newStrategy != this.strategy) {
            this.strategy = newStrategy;
            notifyStrategyChanged();
        }
    }

    private void notifyStrategyChanged() {
        Bundle content = new Bundle();
        // Carries the type as an enum ordinal, as onEvent receivers expect, and the strategy by
        // name, for example "IMAGE_FIRST".
        content.putInt("type", EventType.DOWNLOAD_STRATEGY_CHANGED.ordinal());
        content.putString("download_strategy", this.strategy.toString());

        this.controller.getBus().dispatch(content);
    }
}
