/*
 * Registers an ADEventListener on a fresh SdkManager and waits until the SDK is ready and the
 * bottom placement has a profile. It then reports an impression and a click through
 * AdManager.trackEvent. It checks that the listener hears both, in order, with the placement and
 * the click's landing URL, and that the click is later uploaded.
 */
package com.torrobex.sdk.manager;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.torrobex.sdk.ADEventListener;
import com.torrobex.sdk.StandIn;
import com.torrobex.sdk.event.EventType;
import com.torrobex.sdk.prefetch.AdManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdEventCallbackTest {

    @Test
    public void theAppHearsOfTheImpressionsAndClicksTheCoreTracks() throws Exception {
        final Application app = StandIn.freshSdk();
        final SdkManager sdk = SdkManager.getInstance(app);
        final List<String> heard = new ArrayList<String>();
        sdk.setEventListener(app, new ADEventListener() {
            @Override
            public void onAdImpression(String placement) {
                heard.add("impression " + placement);
            }

            @Override
            public void onAdClick(String placement, String url) {
                heard.add("click " + placement + " " + url);
            }
        });
        sdk.onResume(app);
        // The condition needs both readiness and a loaded bottom profile before any events for
        // profile 103 are tracked.
        StandIn.await("the banner ad", () -> sdk.isReady()
                && AdManager.getInstance(app).getProfileLoader().getProfile("bottom", 720, null) != null);

        // Both events name profile 103, placement "bottom", element "banner1" and "*", and differ
        // only in type; the impression callback gets only the placement.
        AdManager.getInstance(app).trackEvent(103, 1, "bottom", "banner1", "*", EventType.IMPRESSION);
        AdManager.getInstance(app).trackEvent(103, 1, "bottom", "banner1", "*", EventType.CLICK);
        StandIn.await("both callbacks", () -> heard.size() == 2);
        // The expected URL starts with the sdk.server system property, so it follows whatever
        // server the run is pointed at.
        assertEquals(Arrays.asList("impression bottom",
                "click bottom " + System.getProperty("sdk.server") + "/landing/103.html"), heard);
        // the engine uploads them a flush delay later
        StandIn.await("the events' upload", () -> {
            // Each poll moves the main looper one second so that a delayed flush can fire.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return StandIn.uploaded("click", 0) > 0;
        });
    }
}
