/*
 * Robolectric tests of content ads for the placement "article", whose ad id is 401. startTheSdk
 * resets the SDK and waits until it is ready with a profile for the placement. It registers a
 * duration for the ad's cached video, opens an activity and clears recorded requests, so each test
 * sees only its own tracking. One test serves the ad into page 3 of a ViewPager driven by
 * ContentADHelper. The other binds it into a ContentView, rebinds that view to a "feed" ad and
 * then destroys it.
 */
package com.torrobex.sdk;

import static com.torrobex.sdk.StandIn.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrobex.sdk.manager.SdkManager;
import com.torrobex.sdk.prefetch.AdManager;
import com.torrobex.sdk.util.FileCacheHelper;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Content ads as an app uses them, over the stand-in's video card of the placement "article".
 */
@RunWith(RobolectricTestRunner.class)
public class ContentAdTest {
    private Application app;
    private SdkManager sdk;
    private Activity activity;

    @Before
    public void startTheSdk() throws Exception {
        app = StandIn.freshSdk();
        sdk = SdkManager.getInstance(app);
        sdk.onResume(app);
        StandIn.await("the content ad", () -> sdk.isReady()
                && AdManager.getInstance(app).getProfileLoader().getProfile("article", 1, null) != null);
        // Gives the shadow media player a 60000 ms duration for v401.mp4 under the cache
        // directory, long enough that the second of playback in playsASecond never reaches the
        // end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileCacheHelper.getInstance(app).getCacheDir() + "v401.mp4"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Cleared after setup so the later checks of /track/content see only this test's requests.
        StandIn.clearRequests();
    }

    /**
     * A second of playback; the video view reaches the stand-in only if the card then stops (the
     * video lasts a minute, and the clock runs on for the tracker's flush delay alone).
     */
    private static void playsASecond(View ad, Runnable stop) throws Exception {
        // the platform hands the card's video view its surface once it is drawn
        find(ad, TextureView.class).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1, 1);
        // Just over a second of wall-clock time, so the card has played at least a second before
        // stop runs.
        Thread.sleep(1100);
        stop.run();
        // Up to five rounds of one looper second each, ending early once the video view is
        // uploaded; the await below gives the final answer.
        for (int second = 0; second < 5 && StandIn.uploaded("video_view", 401) == 0; second++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(200);
        }
        StandIn.await("the video view", () -> StandIn.uploaded("video_view", 401) > 0);
    }

    @Test
    public void aPagerShowsTheAdOfItsPageAndPlaysItWhileThePageIsSelected() throws Exception {
        final ContentADHelper helper = new ContentADHelper(activity, "article");
        final View[] pages = new View[10];
        ViewPager pager = new ViewPager(activity);
        pager.setOnPageChangeListener(helper);
        helper.setActive();
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Only position 3 asks the helper for an ad; every other page, and page 3 if the
                // helper returns null, is a plain TextView.
                View ad = position == 3 ? helper.requestAD(3) : null;
                pages[position] = ad != null ? ad : new TextView(activity);
                container.addView(pages[position]);
                return pages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object page) {
                container.removeView((View) page);
            }

            @Override
            public boolean isViewFromObject(View view, Object page) {
                return view == page;
            }
        });
        activity.setContentView(pager);
        ShadowLooper.idleMainLooper();
        // Selecting page 2 makes the pager build page 3 as a neighbour, so the ad exists before it
        // is shown, and no impression may be sent yet.
        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();

        // Asking again for position 3 must return the same view the adapter already placed.
        View ad = helper.requestAD(3);
        assertSame(ad, pages[3]);
        assertSame(pager, ad.getParent());
        assertNotNull(find(ad, TextureView.class));
        assertFalse(StandIn.requested("/track/content"));

        pager.setCurrentItem(3);
        StandIn.await("the impression", () -> StandIn.requested("/track/content"));
        // Moving to page 4 deselects the ad page, which is the stop that lets the video view be
        // uploaded.
        playsASecond(ad, () -> pager.setCurrentItem(4));

        // A placement with no profile yields null.
        assertNull(new ContentADHelper(activity, "nowhere").requestAD(3));
    }

    @Test
    public void aContentViewShowsTheAdItIsGivenAndStopsOnReset() throws Exception {
        ContentView view = new ContentView(activity);
        activity.setContentView(view);
        Object ad = sdk.requestAdProfile("article", "article", 1);
        view.initProperties("news", "article", ad, new StreamHelper.TransientProperties("news", 5, 1), 5, true);
        assertEquals(401, view.getADID());
        // the row's position is no width: the card takes its default body width on the 320 px screen
        assertEquals(302, find(view, TextureView.class).getLayoutParams().width);
        assertTrue(view.isVisible("news", 4, 2));
        assertFalse(view.isVisible("news", 6, 3));

        view.start();
        view.onShow();
        StandIn.await("the impression", () -> StandIn.requested("/track/content"));
        playsASecond(view, view::reset);

        // bound again to another ad, as a list reuses its rows, the view shows that ad's card
        TextureView shown = find(view, TextureView.class);
        // Waits until the feed placement can serve an ad before rebinding.
        StandIn.await("a news ad", () -> sdk.requestAdProfile("feed", "feed", 1) != null);
        view.initProperties("news", "feed", sdk.requestAdProfile("feed", "feed", 1), new StreamHelper.TransientProperties("news", 6, 1), 6, true);
        // A new TextureView shows that the rebind replaced the card rather than keeping the old
        // one.
        assertNotSame(shown, find(view, TextureView.class));

        view.destroy();
        assertEquals(0, view.getChildCount());
    }
}
