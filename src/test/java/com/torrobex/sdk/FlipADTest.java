/*
 * Robolectric tests of flip ads in a ViewPager of twelve text pages over the "magazine" placement,
 * whose ad id is 303. startApp resets the SDK, waits for the placement's profile, gives the cached
 * v303.mp4 a 15-second duration and fills in the page titles. showPager builds an adapter that
 * takes each page from the Pages callback, falls back to a TextView, and makes the helper the page
 * listener. swipeTo runs a smooth scroll frame by frame. checkAdPage checks the body size, the
 * cover, the impression and the cover's return once the pager moves on. One test uses FlipADHelper
 * at fixed positions, the other FlipADDeferHelper, which picks the position itself.
 */
package com.torrobex.sdk;

import static com.torrobex.sdk.StandIn.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrobex.sdk.layout.ScreenLayout;
import com.torrobex.sdk.layout.ScreenLayout.Dimension;
import com.torrobex.sdk.prefetch.AdManager;
import com.torrobex.sdk.util.FileCacheHelper;
import com.torrobex.sdk.view.FixedImageView;
import com.torrobex.sdk.view.FlipLayout;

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
 * A 12-page pager over the stand-in's "magazine" placement, whose one profile is a video synch
 * card.
 */
@RunWith(RobolectricTestRunner.class)
public class FlipADTest {

    /**
     * The app's pager: each page asks the app for its view.
     */
    private interface Pages {
        View page(int position);
    }

    private Activity activity;
    private ViewPager pager;
    /**
     * Page titles; the list's size is the adapter's count, so inserting a title and notifying the
     * adapter adds a page.
     */
    private final List<String> pages = new ArrayList<String>();

    private void startApp() throws Exception {
        StandIn.freshSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager manager = AdManager.getInstance(activity);
        manager.onActivityResume();
        StandIn.await("the flip profile", () -> manager.getProfileLoader().getProfile("magazine", 720, null) != null);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileCacheHelper.getInstance(activity).getCacheDir()
                + "v303.mp4"), new ShadowMediaPlayer.MediaInfo(15000, 0));
        for (int i = 0; i < 12; i++) {
            pages.add("page " + i);
        }
    }

    private void showPager(final Pages app, ViewPager.OnPageChangeListener helper) {
        pager = new ViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = app.page(position);
                // A null from the app means an ordinary page, titled from pages.
                if (page == null) {
                    page = new TextView(activity);
                    ((TextView) page).setText(pages.get(position));
                }
                container.addView(page);
                return page;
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
        // The helper is the pager's page listener, so every swipe reaches it.
        pager.setOnPageChangeListener(helper);
        activity.setContentView(pager);
        ShadowLooper.idleMainLooper();
    }

    /**
     * A swipe: the pager settles on the page over the frames the platform draws.
     */
    private void swipeTo(int page) {
        pager.setCurrentItem(page, true);
        // Sixty 16 ms frames, about a second, with computeScroll after each, so the smooth scroll
        // advances and settles.
        for (int frame = 0; frame < 60; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            pager.computeScroll();
        }
    }

    /**
     * The ad page shows the card in a flip body; selected, its video plays once the platform gives
     * it a surface and its impression is uploaded; left, the video stops under its cover.
     */
    private void checkAdPage(FlipLayout ad, int position) throws Exception {
        assertSame(ad, pager.getChildAt(pager.indexOfChild(ad)));
        ScreenLayout screen = ScreenLayout.getInstance(activity);
        View body = ad.getChildAt(0);
        assertEquals(screen.getDimension(Dimension.FLIP_BODY_WIDTH), body.getWidth());
        assertEquals(screen.getDimension(Dimension.FLIP_BODY_HEIGHT), body.getHeight());
        TextureView video = find(ad, TextureView.class);
        FixedImageView cover = find(ad, FixedImageView.class);
        assertEquals(View.VISIBLE, cover.getVisibility());

        // Under Robolectric no surface arrives on its own, so it is handed to the video view
        // directly; the cover must be gone within half a second.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1, 1);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, cover.getVisibility());
        StandIn.await("the impression", () -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return StandIn.uploaded("impression", 303) > 0;
        });

        // Leaving for the next page must bring the cover back over the stopped video.
        swipeTo(position + 1);
        assertEquals(View.VISIBLE, cover.getVisibility());
    }

    @Test
    public void flipADHelperFillsThePageTheAppAsksForWhenItIsReached() throws Exception {
        startApp();
        final FlipADHelper helper = new FlipADHelper(activity, "magazine");
        final List<FlipLayout> ads = new ArrayList<FlipLayout>();
        showPager(position -> {
            // Only positions 3 and 9 ask for an ad. Swiping to 2 makes the pager build page 3 as a
            // neighbour, so exactly one ad exists by then.
            FlipLayout ad = position == 3 || position == 9 ? helper.requestAD(position) : null;
            if (ad != null) {
                ads.add(ad);
            }
            return ad;
        }, helper);
        helper.setActive();

        swipeTo(1);
        swipeTo(2);
        assertEquals(1, ads.size());
        // The ad page already exists but stays empty until it is reached.
        assertEquals(0, ads.get(0).getChildCount());
        swipeTo(3);
        checkAdPage(ads.get(0), 3);

        // After destroy, reaching page 9 must not yield a second ad, so ads stays at one.
        helper.destroy();
        for (int page = 5; page < 11; page++) {
            swipeTo(page);
        }
        assertEquals(1, ads.size());
    }

    @Test
    public void flipADDeferHelperInsertsEachLoadedAdWhereTheAppPutsIt() throws Exception {
        startApp();
        final FlipADDeferHelper helper = new FlipADDeferHelper(activity, "magazine");
        final List<Integer> targets = new ArrayList<Integer>();
        // The app listener inserts an "ad" title at the target, growing the pager from 12 to 13
        // pages, and returns the same position.
        helper.setAppADListener(target -> {
            targets.add(target);
            pages.add(target, "ad");
            pager.getAdapter().notifyDataSetChanged();
            return target;
        });
        // getAD is the page source, so the adapter asks the helper for every position.
        showPager(helper::getAD, helper);
        helper.setActive();
        StandIn.await("the first ad", () -> {
            ShadowLooper.idleMainLooper();
            return !targets.isEmpty();
        });
        assertEquals(13, pages.size());

        int position = targets.get(0);
        assertTrue(helper.isFlipAd(position));
        // Swipes one page at a time up to the ad's position.
        for (int page = 1; page <= position; page++) {
            swipeTo(page);
        }
        checkAdPage(helper.getAD(position), position);

        helper.destroy();
        // After destroy the remaining pages are swiped through; no second ad may be inserted, and
        // getAD no longer returns the first.
        for (int page = position + 2; page < pages.size(); page++) {
            swipeTo(page);
        }
        assertEquals(1, targets.size());
        assertNull(helper.getAD(position));
    }
}
