/*
 * Checks that prefetching holds creative downloads while the connectivity shadow reports no active
 * network, and resumes them after it reports a connected Wi-Fi network and a connectivity
 * broadcast goes out. The ad list is still requested while offline. Only the creative and the
 * banner profile built from it have to wait.
 */
package com.torrobex.sdk.prefetch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torrobex.sdk.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStrategyTest {

    @Test
    public void withoutANetworkNothingDownloadsUntilOneComesUp() throws Exception {
        Application app = StandIn.freshSdk();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The disconnected network is set before AdManager.getInstance is called, so the loader
        // sees it from the start.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false,
                NetworkInfo.State.DISCONNECTED));
        final AdProfileLoader loader = AdManager.getInstance(app).getProfileLoader();
        StandIn.await("the ad list", () -> StandIn.requested("/adlist/phone/north/35"));
        // Gives any creative download that would follow the list time to reach the server, so the
        // negative checks below mean something.
        Thread.sleep(500);
        assertFalse(StandIn.requested("/creatives/i103.png"));
        assertNull(loader.getProfile("bottom", 720, null));

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        // Setting the shadow sends no broadcast, so receivers for CONNECTIVITY_ACTION only hear of
        // the change through this one.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StandIn.await("the banner profile", () -> loader.getProfile("bottom", 720, null) != null);
    }
}
