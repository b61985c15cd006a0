package com.torrobex.sdk;

import static com.torrobex.sdk.StandIn.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.view.TextureView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrobex.sdk.DisplayAdTest.Heard;
import com.torrobex.sdk.manager.SdkManager;
import com.torrobex.sdk.prefetch.AdManager;
import com.torrobex.sdk.util.FileCacheHelper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Native ads as an app uses them, over the stand-in's video ad of the placement "native".
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {
    /**
     * Each test assigns both fields anew, and startTheSdk reads app, so app must be set before it
     * is called.
     */
    private Application app;
    private Activity activity;

    /**
     * The SDK starts, as the app's first screen shows, and the app waits for its native ad.
     */
    private void startTheSdk() throws Exception {
        final SdkManager sdk = SdkManager.getInstance(app);
        sdk.onResume(app);
        // Both must hold: the SDK reports ready, and the profile loader returns a profile for
        // "native" with arguments 0 and null. The tests call loadAd only after this wait.
        StandIn.await("the native ad", () -> sdk.isReady()
                && AdManager.getInstance(app).getProfileLoader().getProfile("native", 0, null) != null);
        // Robolectric's media player shadow plays only data sources it has media info for, so the
        // cached v503.mp4 gets a 60000 ms duration and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileCacheHelper.getInstance(app).getCacheDir() + "v503.mp4"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void anAppLaysOutTheAdsAssetsTracksItsClicksAndPlaysItsVideo() throws Exception {
        // The fresh SDK comes first, so no singleton or recorded request from the other test is
        // left.
        app = StandIn.freshSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the app builds its screen before the core is in
        NativeAd ad = new NativeAd(activity, "native");
        // The media view is bound to the ad before the SDK starts and before loadAd.
        NativeAd.MediaView media = new NativeAd.MediaView(activity);
        media.setNativeAd(ad);
        Heard heard = new Heard();
        ad.setAdListener(heard);
        startTheSdk();

        ad.loadAd();
        StandIn.await("the ad", () -> heard.has("loaded"));
        LinearLayout screen = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setText(ad.getAdTitle());
        ImageView icon = new ImageView(activity);
        // The icon arrives asynchronously, which is why the test waits for a drawable further
        // down.
        NativeAd.downloadAndDisplayImage(ad.getAdIcon(), icon);
        screen.addView(title);
        screen.addView(icon);
        screen.addView(media);
        activity.setContentView(screen);
        assertEquals("Green app", title.getText().toString());
        assertEquals("A game of green squares", ad.getAdBody());
        assertEquals("Install now", ad.getAdCallToAction());
        // The width comes from the ad's icon data, while the height of the downloaded bitmap is
        // checked separately as 180.
        assertEquals(320, ad.getAdIcon().getWidth());
        StandIn.await("the icon", () -> icon.getDrawable() != null);
        assertEquals(180, ((BitmapDrawable) icon.getDrawable()).getBitmap().getHeight());

        // Clearing here means the impression wait below sees only requests made after
        // registration.
        StandIn.clearRequests();
        ad.registerViewForInteraction(screen);
        StandIn.await("the impression", () -> StandIn.requested("/track/native"));
        // With no clickable list, the registered view itself takes the click.
        screen.performClick();
        // The click is uploaded only after a flush, so each poll moves the main looper's clock on
        // by 1 s. It then counts click events whose item_id is 503.
        StandIn.await("the click", () -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return StandIn.uploaded("click", 503) > 0;
        });

        assertTrue(ad.hasVideoContent());
        // Robolectric gives the view no real surface, so the test hands the TextureView's listener
        // a SurfaceTexture itself, then waits for the listener's video start.
        find(media, TextureView.class).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 1, 1);
        StandIn.await("the video", () -> heard.has("video start"));
        // The 500 ms of looper time lets a progress event arrive, which the order check below
        // expects fifth.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(media.isMute());
        media.unmute();
        assertFalse(media.isMute());
        media.mute();
        assertTrue(media.isMute());
        // Only the first five events are compared, because further progress events may follow.
        assertEquals(Arrays.asList("loaded", "impression", "click", "video start", "progress"), heard.events.subList(0, 5));
        media.destroy();
        // After destroy, another 500 ms of looper time must add no event at all.
        int heardBefore = heard.events.size();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(heardBefore, heard.events.size());

        Heard none = new Heard();
        NativeAd nowhere = new NativeAd(activity, "nowhere");
        nowhere.setAdListener(none);
        nowhere.loadAd();
        // The test waits for any event, then compares the whole list, so a stray loaded event
        // would fail it.
        StandIn.await("the answer", () -> !none.events.isEmpty());
        assertEquals("[error 103]", none.events.toString());
    }

    @Test
    public void onlyTheRegisteredClickablesOfTheAdsViewAreClicks() throws Exception {
        app = StandIn.freshSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Here the SDK is started before the ad is created, the opposite order to the first test.
        startTheSdk();
        NativeAd ad = new NativeAd(activity, "native");
        Heard heard = new Heard();
        ad.setAdListener(heard);
        ad.loadAd();
        StandIn.await("the ad", () -> heard.has("loaded"));
        LinearLayout view = new LinearLayout(activity);
        TextView title = new TextView(activity);
        Button action = new Button(activity);
        view.addView(title);
        view.addView(action);
        activity.setContentView(view);

        ad.registerViewForInteraction(view, Arrays.asList(title, action));
        // The container is not in the clickable list, so this click is not counted; the action and
        // title clicks that follow give two clicks.
        view.performClick();
        action.performClick();
        title.performClick();
        // After unregistering, the action click is not counted.
        ad.unregisterView();
        action.performClick();
        // With the view alone registered, the title click is not counted, but the view's own click
        // is the third. Registering twice still yields just one impression.
        ad.registerViewForInteraction(view);
        title.performClick();
        view.performClick();
        // Pending main-looper tasks run first, so events posted there are in the list before it is
        // compared.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("loaded", "impression", "click", "click", "click"), heard.events);
    }
}
