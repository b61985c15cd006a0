package com.torrobex.sdk.util;

import android.os.Bundle;

import com.torrobex.sdk.layout.AdSource;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.prefetch.EventDispatcher;

public class AdTracker {

    /**
     * Announces a profile whose assets are all in the cache: DATA_ASSET_READY with its id as
     * "adid".
     */
    public static void track(AdSource source, EventDispatcher bus, ADProfile profile) {
        Bundle data = new Bundle();
        data.putInt("type", EventDispatcher.EventType.DATA_ASSET_READY.ordinal());
        data.putInt("adid", profile.getId());
        bus.dispatch(data);
    }
}
