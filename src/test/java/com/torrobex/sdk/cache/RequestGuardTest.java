package com.torrobex.sdk.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.torrobex.sdk.StandIn;
import com.torrobex.sdk.layout.AdSource;
import com.torrobex.sdk.prefetch.AdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestGuardTest {

    @Test
    public void blocksAPlacementOrItsGroupWithinTheirGuardTime() throws Exception {
        Application app = StandIn.freshSdk();
        final AdManager manager = AdManager.getInstance(app);
        StandIn.await("the hierarchy", () -> manager.getAdGroup("feed") != null);

        assertTrue(manager.isPlacementBlocked("nowhere"));
        assertFalse(manager.isPlacementBlocked("feed"));
        manager.recordRequest("feed", 1);
        // the feed placement has 5 s, its news group none
        assertTrue(manager.isPlacementBlocked("feed"));
        assertFalse(manager.isPlacementBlocked("feed2"));

        // a request older than the guard time no longer blocks
        app.getSharedPreferences(AdSource.PREFS, Context.MODE_PRIVATE).edit()
                .putLong("news-feed", System.currentTimeMillis() - 5001).commit();
        assertFalse(manager.isPlacementBlocked("feed"));

        // the pager group has 30 s for all its placements
        manager.recordRequest("flip", 1);
        assertTrue(manager.isPlacementBlocked("flip"));
    }
}
