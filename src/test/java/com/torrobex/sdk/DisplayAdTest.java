/*
 * Robolectric tests of DisplayAd, observed through its listener. Heard records each callback as a
 * string, so a test can compare the exact sequence. load creates an ad, attaches a Heard and waits
 * until it has heard "loaded". The first test shows image ad 501 of "display" and video ad 502 of
 * "display_video" in a LinearLayout and checks callbacks, the engage URL, muting, tracking
 * requests and teardown. The second checks error 104 for a load before the SDK is ready and error
 * 103 for a placement with nothing ready.
 */
package com.torrobex.sdk;

import static com.torrobex.sdk.StandIn.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torrobex.sdk.manager.SdkManager;
import com.torrobex.sdk.prefetch.AdManager;
import com.torrobex.sdk.prefetch.AdProfileLoader;
import com.torrobex.sdk.util.FileCacheHelper;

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
 * Display ads as an app uses them, over the stand-in's image ad of the placement "display" and
 * video ad of "display_video".
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayAdTest {

    /**
     * The app's listener: what it heard, in order.
     */
    static class Heard implements AdListener {
        final List<String> events = new ArrayList<String>();

        boolean has(String event) {
            return events.contains(event);
        }

        @Override public void onError(Ad ad, AdError error) { events.add("error " + error.getErrorCode()); }
        @Override public void onAdLoaded(Ad ad) { events.add("loaded"); }
        @Override public void onAdClicked(Ad ad) { events.add("click"); }
        @Override public void onAdImpression(Ad ad) { events.add("impression"); }
        @Override public void onAdMute(Ad ad) { events.add("mute"); }
        @Override public void onAdUnmute(Ad ad) { events.add("unmute"); }
        @Override public void onVideoStart(Ad ad) { events.add("video start"); }
        @Override public void onVideoEnd(Ad ad) { events.add("video end"); }
        @Override public void onVideoProgress(Ad ad, int curr, int duration) {
            // Only reports with curr above zero and a duration of exactly 2000 are recorded, each
            // adding another "progress". The video test reads just the first four events, so
            // repeats after the first do not matter.
            if (curr > 0 && duration == 2000) {
                events.add("progress");
            }
        }
    }

    private static DisplayAd load(Activity activity, String placement, Heard heard) throws Exception {
        DisplayAd ad = new DisplayAd(activity, placement);
        ad.setAdListener(heard);
        ad.loadAd();
        // The listener is set before loadAd so that a callback delivered within the call is not
        // missed.
        StandIn.await("the ad of " + placement, () -> heard.has("loaded"));
        return ad;
    }

    @Test
    public void anActivityShowsTheImageAdAndPlaysTheVideoAdOfItsPlacements() throws Exception {
        Application app = StandIn.freshSdk();
        final SdkManager sdk = SdkManager.getInstance(app);
        sdk.onResume(app);
        final AdProfileLoader loader = AdManager.getInstance(app).getProfileLoader();
        StandIn.await("the display ads", () -> sdk.isReady() && loader.getProfile("display", 0, null) != null
                && loader.getProfile("display_video", 0, null) != null);
        // Gives v502.mp4 under the cache directory a 60000 ms duration so that the shadow media
        // player can play the video ad.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileCacheHelper.getInstance(app).getCacheDir() + "v502.mp4"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout screen = new LinearLayout(activity);
        activity.setContentView(screen);
        // Clears earlier requests so the /track/display and /track/video checks below see only
        // this test's requests.
        StandIn.clearRequests();

        Heard heard = new Heard();
        DisplayAd image = load(activity, "display", heard);
        screen.addView(image.getView());
        assertEquals(501, image.getAdId());
        assertFalse(image.hasVideoContent());
        // The engage URL is built on the sdk.server system property, the same base the other tests
        // read.
        assertEquals(System.getProperty("sdk.server") + "/landing/501.html", image.getEngageUrl());
        ImageView shown = find(image.getView(), ImageView.class);
        StandIn.await("the image", () -> shown.getDrawable() != null);
        StandIn.await("the impression", () -> StandIn.requested("/track/display"));
        // The exact list also shows that no click, error or video event was reported for the image
        // ad.
        assertEquals("[loaded, impression]", heard.events.toString());

        Heard heardVideo = new Heard();
        DisplayAd video = load(activity, "display_video", heardVideo);
        screen.addView(video.getView());
        assertTrue(video.hasVideoContent());
        // Under Robolectric no surface arrives on its own, so the test calls the listener itself
        // to let playback start.
        find(video.getView(), TextureView.class).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 1, 1);
        // Half a second of looper time delivers video start and the first qualifying progress
        // report.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("[loaded, impression, video start, progress]", heardVideo.events.subList(0, 4).toString());
        // The video ad starts muted; unmute and mute each flip isMute.
        assertTrue(video.isMute());
        video.unmute();
        assertFalse(video.isMute());
        video.mute();
        assertTrue(video.isMute());
        StandIn.await("the impression", () -> StandIn.requested("/track/video"));

        video.stop();
        // loadAd() waits up to 60 s, so the callbacks come through the main looper
        ShadowLooper.idleMainLooper();
        assertEquals("video end", heardVideo.events.get(heardVideo.events.size() - 1));
        video.destroy();
        assertEquals(0, ((ViewGroup) video.getView()).getChildCount());
    }

    @Test
    public void aPlacementWithNothingReadyHasNoFillAndALoadBeforeTheSdkIsReadyFailsAtOnce() throws Exception {
        Application app = StandIn.freshSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Heard early = new Heard();
        DisplayAd ad = new DisplayAd(activity, "display");
        ad.setAdListener(early);
        // loadAd(0) runs before onResume, so the error arrives within the call and the assert
        // needs no wait.
        ad.loadAd(0);
        assertEquals("[error 104]", early.events.toString());
        // before the core is in, the ad reads as it starts: muted, with no video
        assertTrue(ad.isMute());
        assertFalse(ad.hasVideoContent());

        final SdkManager sdk = SdkManager.getInstance(app);
        sdk.onResume(app);
        StandIn.await("the core", sdk::isReady);
        Heard heard = new Heard();
        DisplayAd none = new DisplayAd(activity, "nowhere");
        none.setAdListener(heard);
        none.loadAd();
        StandIn.await("the answer", () -> !heard.events.isEmpty());
        assertEquals("[error 103]", heard.events.toString());
    }
}
