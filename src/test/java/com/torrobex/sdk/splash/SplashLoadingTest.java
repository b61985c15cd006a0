/*
 * Opens SplashAdActivity directly, with no SplashAD behind it, as a loading screen. When the ad
 * list is complete, the screen starts a preview activity whose intent carries the splash profiles
 * and their placements. When the list has to be fetched again and every connection goes to a
 * closed port, it shows a "Network Error" toast. The second test replaces the JVM-wide
 * ProxySelector and restores it in a finally block.
 */
package com.torrobex.sdk.splash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.torrobex.sdk.SplashAdActivity;
import com.torrobex.sdk.StandIn;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdListState;
import com.torrobex.sdk.prefetch.AdManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashLoadingTest {

    /**
     * Builds and sets up the activity from a plain intent that carries no extras.
     */
    private static SplashAdActivity openLoadingScreen(Application app) {
        return Robolectric.buildActivity(SplashAdActivity.class, new Intent(app, SplashAdActivity.class)).setup().get();
    }

    @Test
    public void withTheListCompleteThePreviewShowsItsSplashOffers() throws Exception {
        Application app = StandIn.freshSdk();
        final AdManager manager = AdManager.getInstance(app);
        StandIn.await("the ad list", () -> manager.getAdListState() == AdListState.COMPLETE_ADLIST);

        SplashAdActivity screen = openLoadingScreen(app);
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity on the
        // activity's shadow can still take it below.
        StandIn.await("the preview", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent preview = shadowOf(screen).getNextStartedActivity();
        List<Integer> ids = new ArrayList<Integer>();
        for (Object profile : preview.getParcelableArrayListExtra("PROFILES")) {
            ids.add(((ADProfile) profile).getId());
        }
        // The profiles arrive in the order 104, 107, 108, and the third entry of the placements
        // array is "launch".
        assertEquals(Arrays.asList(104, 107, 108), ids);
        assertEquals("launch", preview.getStringArrayExtra("PLACEMENTS")[2]);
    }

    @Test
    public void whenTheServerDoesNotAnswerItShowsTheNetworkError() throws Exception {
        Application app = StandIn.freshSdk();
        final AdManager manager = AdManager.getInstance(app);
        StandIn.await("the ad list", () -> manager.getAdListState() == AdListState.COMPLETE_ADLIST);
        // Clears the fetch state so the next scheduled fetch asks for the list again instead of
        // keeping the complete one.
        manager.resetFetchState();

        // Binding to port 0 picks a free port. Closing the socket right away leaves a local port
        // with nothing listening, so each proxied connection is refused at once.
        ServerSocket closed = new ServerSocket(0);
        final Proxy nowhere = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closed.getLocalPort()));
        closed.close();
        ProxySelector served = ProxySelector.getDefault();
        // Sends every URI through the dead proxy. connectFailed records nothing, since the test
        // only watches for the toast.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Arrays.asList(nowhere);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            openLoadingScreen(app);
            // the loading screen keeps polling while the hourly fetch asks for the list again
            manager.handleSchedule();
            StandIn.await("the error", () -> {
                // One second of main-looper time per check lets the screen's posted polling run
                // and post its toast.
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                return ShadowToast.getTextOfLatestToast() != null;
            });
            assertEquals("Network Error", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restoring the saved selector keeps the dead proxy out of later tests in the same
            // JVM.
            ProxySelector.setDefault(served);
        }
    }
}
