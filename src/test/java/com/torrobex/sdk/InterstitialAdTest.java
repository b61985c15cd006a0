/*
 * Robolectric tests of interstitial ads and of the in-app browser. start resets the SDK, begins a
 * session and waits until AdManager lists each given profile id as READY. load builds an
 * InterstitialAd whose listener appends each callback to heard. show clears heard, loads and shows
 * the ad, then builds the activity that the show started. The tests cover back and close on the
 * image and video cards of "gate", the taps on "promo" with their responses and tracking, the
 * error for "wall", and the browser finishing on back.
 */
package com.torrobex.sdk;

import static com.torrobex.sdk.StandIn.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.webkit.WebView;
import android.widget.ImageView;

import com.torrobex.sdk.manager.MetadataCache;
import com.torrobex.sdk.manager.SdkManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.prefetch.AdManager;
import com.torrobex.sdk.util.FileCacheHelper;
import com.torrobex.sdk.view.FixedImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Interstitial ads as an app uses them, over the stand-in's placements "gate" (an image and a
 * video profile), "promo" (a redirect and an install) and "wall" (none).
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {
    /**
     * Shared by every ad's listener; show clears it, so each list starts at the latest load.
     */
    final List<String> heard = new ArrayList<String>();
    Application app;

    /**
     * The SDK started in a session, with the profiles all READY.
     */
    void start(final int... ids) throws Exception {
        app = StandIn.freshSdk();
        final SdkManager sdk = SdkManager.getInstance(app);
        sdk.onResume(app);
        // the app's screen is on: a session runs (the ads rotate within it)
        I2WAPI.onActivityResume(app);
        StandIn.await("the READY profiles", () -> {
            List<ADProfile> profiles = sdk.isReady() ? AdManager.getInstance(app).getProfiles() : null;
            int ready = 0;
            // A null profile list, before the SDK is ready, is read as empty, so the loop counts
            // nothing and the wait goes on.
            for (ADProfile profile : profiles == null ? new ArrayList<ADProfile>() : profiles) {
                for (int id : ids) {
                    // Adds one for every profile that matches an id and is READY. With no ids the
                    // count is zero, so the wait ends as soon as the list exists.
                    ready += profile.getId() == id && profile.getState() == ADProfile.ProfileState.READY ? 1 : 0;
                }
            }
            return profiles != null && ready == ids.length;
        });
    }

    InterstitialAd load(String placement) throws Exception {
        InterstitialAd ad = new InterstitialAd(app, placement);
        ad.setAdListener(new InterstitialAd.InterstitialAdListener() {
            public void onError(Ad ad, AdError error) { heard.add("error " + error.getErrorCode()); }
            public void onAdLoaded(Ad ad) { heard.add("loaded"); }
            public void onInterstitialDisplayed(Ad ad) { heard.add("displayed"); }
            public void onInterstitialDismissed(Ad ad) { heard.add("dismissed"); }
            public void onAdClicked(Ad ad) { heard.add("clicked"); }
            public void onAdImpression(Ad ad) { heard.add("impression"); }
            public void onAdMute(Ad ad) { heard.add("mute"); }
            public void onAdUnmute(Ad ad) { heard.add("unmute"); }
            public void onVideoStart(Ad ad) { heard.add("video start"); }
            public void onVideoEnd(Ad ad) { heard.add("video end"); }
            // Progress is not recorded, so the lists the tests compare never include it.
            public void onVideoProgress(Ad ad, int percentage, int parts) { }
        });
        return ad;
    }

    /**
     * Loads the placement's ad, shows it and opens the activity it started.
     */
    InterstitialAdActivity show(InterstitialAd ad) throws Exception {
        heard.clear();
        ad.loadAd();
        StandIn.await("the ad", () -> heard.contains("loaded"));
        ad.show();
        // show() starts the activity through the application; the shadow hands back that intent so
        // Robolectric can build the activity from it.
        return Robolectric.buildActivity(InterstitialAdActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
    }

    /**
     * The engine's thread runs on the test's clock: the tracker's flush is due once it has moved.
     */
    static boolean uploaded(String type, int id) throws Exception {
        // Each call moves the looper a second before asking StandIn, so polling through await also
        // advances the clock.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return StandIn.uploaded(type, id) > 0;
    }

    @Test
    public void theInAppBrowserShowsItsPageUntilBack() throws Exception {
        // before the core is in (the SDK took its CDN check a moment ago), back leaves the browser
        app = StandIn.freshSdk();
        // Setting the last check time to now gives the state the comment above describes; it is
        // set back to 0 before start() runs.
        new MetadataCache(app).setLastCheckTime(System.currentTimeMillis());
        SdkManager.getInstance(app);
        WebViewActivity early = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        early.onBackPressed();
        assertTrue(early.isFinishing());
        new MetadataCache(app).setLastCheckTime(0);

        start();
        String url = System.getProperty("sdk.server") + "/landing/603.html";
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("mUrlPath", url)).setup().get();
        WebView page = find(activity.getWindow().getDecorView(), WebView.class);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anInterstitialOpensFullScreenShowingItsCardUntilBackOrClose() throws Exception {
        start(601, 602);
        InterstitialAd ad = load("gate");
        InterstitialAdActivity activity = show(ad);
        final ImageView image = find(activity.getWindow().getDecorView(), FixedImageView.class);
        StandIn.await("the image", () -> image.getDrawable() != null);
        assertEquals(601, ad.getAdId());
        assertEquals("[loaded, displayed, impression]", heard.toString());
        StandIn.await("the impression at the stand-in", () -> uploaded("impression", 601));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals("[loaded, displayed, impression, dismissed]", heard.toString());

        // Gives g602.mp4 a 2000 ms duration, so three seconds of looper time cover the whole video
        // from start to end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileCacheHelper.getInstance(app).getCacheDir() + "g602.mp4"),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        activity = show(ad);
        assertEquals(602, ad.getAdId());
        assertTrue(ad.hasVideoContent());
        find(activity.getWindow().getDecorView(), TextureView.class).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 1, 1);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("[loaded, displayed, impression, video start, video end]", heard.toString());
        // close() finishes the activity and adds "dismissed" as the last event.
        ad.close();
        assertTrue(activity.isFinishing());
        assertEquals("[loaded, displayed, impression, video start, video end, dismissed]", heard.toString());
    }

    /**
     * The intent the core starts next (the click's response runs on the engine's thread).
     */
    Intent started() throws Exception {
        final Intent[] intent = {null};
        StandIn.await("an activity", () -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
        return intent[0];
    }

    @Test
    public void aTapOnTheCardRunsItsClickResponseAndIsTracked() throws Exception {
        start(603, 604);
        InterstitialAd ad = load("promo");
        // With auto-close on, the tap both finishes the activity and reports dismissed right after
        // clicked.
        ad.setAutoCloseWhenEngaged(true);
        InterstitialAdActivity activity = show(ad);
        find(activity.getWindow().getDecorView(), FixedImageView.class).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("[loaded, displayed, impression, clicked, dismissed]", heard.toString());
        // The tap on 603 opens WebViewActivity with its landing page in mUrlPath.
        Intent browser = started();
        assertEquals(WebViewActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(System.getProperty("sdk.server") + "/landing/603.html", browser.getStringExtra("mUrlPath"));

        activity = show(ad);
        assertEquals(604, ad.getAdId());
        find(activity.getWindow().getDecorView(), FixedImageView.class).performClick();
        // The tap on 604 starts an intent whose data is the market URI.
        assertEquals("market://details?id=com.example.demo", started().getDataString());

        // the impression's third-party tracking, with its cache buster, and both clicks
        StandIn.await("the tracking and the clicks", () -> uploaded("click", 603) && uploaded("click", 604));
        boolean tracked = false;
        for (String url : StandIn.urls()) {
            // The id must be 603, and cb and ce_et must both be digits.
            tracked |= url.matches("/track/imp\\?id=603&cb=\\d+&ce_et=\\d+");
        }
        assertTrue(tracked);
    }

    @Test
    public void aPlacementWithNothingReadyGivesAnError() throws Exception {
        start();
        InterstitialAd ad = load("wall");
        ad.loadAd();
        // waiting requests fail on the engine's next pass after 5 s
        StandIn.await("the error", () -> {
            // Each poll moves the looper a second, so the engine's 5 s pass comes due within a few
            // polls.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return !heard.isEmpty();
        });
        // 103 is the same code DisplayAd reports for a placement with nothing ready.
        assertEquals("[error 103]", heard.toString());
    }
}
