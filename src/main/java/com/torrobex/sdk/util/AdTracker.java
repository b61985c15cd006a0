package com.torrobex.sdk.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.torrobex.sdk.AdError;
import com.torrobex.sdk.I2WAPI;
import com.torrobex.sdk.SplashAdActivity;
import com.torrobex.sdk.event.EventType;
import com.torrobex.sdk.layout.AdSource;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.prefetch.AdManager;
import com.torrobex.sdk.prefetch.EventDispatcher;

import java.util.ArrayList;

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

    /**
     * The user closed the splash: a CLOSE event of each offer it held, at its 1-based position.
     */
    public static void trackAdClosed(Activity activity, ArrayList<ADProfile> profiles, String placement) {
        String key = String.format("%s_%d_close", placement, System.currentTimeMillis());
        for (int i = 0; i < profiles.size(); ++i) {
            AdManager.getInstance(activity).trackEvent(profiles.get(i).getId(), i + 1, placement, key + i, "*",
                    EventType.CLOSE);
        }
    }

    /**
     * The preview of a fetched ad list: its splash offers running now, over the loading screen.
     */
    public static void startPreview(Activity activity) {
        ArrayList<String> placements = new ArrayList<String>();
        ArrayList<ADProfile> profiles = I2WAPI.getSplashProfiles(activity, null, false, placements);
        if (profiles.isEmpty()) {
            showError(activity);
            return;
        }
        Intent intent = new Intent(activity, SplashAdActivity.class);
        intent.putParcelableArrayListExtra("PROFILES", profiles);
        intent.putExtra("PLACEMENTS", placements.toArray(new String[0]));
        activity.startActivity(intent);
    }

    public static void showNetworkError(Activity activity) {
        Toast.makeText(activity, AdError.NETWORK_ERROR.getErrorMessage(), Toast.LENGTH_LONG).show();
    }

    public static void showError(Activity activity) {
        Toast.makeText(activity, AdError.SERVER_ERROR.getErrorMessage(), Toast.LENGTH_LONG).show();
    }
}
