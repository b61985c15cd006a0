/*
 * Exercises the splash flow. SdkManager is resumed until three splash profiles are ready, a
 * SplashAD is shown, and the SplashAdActivity it starts is built from the started intent. The
 * tests check the pager and indicator of a three-offer splash, its automatic paging and its
 * uploaded events. They also check that a splash loaded right after one closes shows nothing, that
 * a recreated activity keeps its page, and that a placement splash shows one card. Paging and page
 * loading only move forward as the tests idle the main looper by set amounts.
 */
package com.torrobex.sdk.splash;

import static com.torrobex.sdk.StandIn.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.torrobex.sdk.I2WAPI;
import com.torrobex.sdk.SplashAD;
import com.torrobex.sdk.SplashAdActivity;
import com.torrobex.sdk.SplashViewPager;
import com.torrobex.sdk.StandIn;
import com.torrobex.sdk.manager.SdkManager;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.view.FixedImageView;
import com.torrobex.sdk.view.PageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {
    /**
     * Log of listener callbacks. JUnit makes a new test instance per test method, so each test
     * starts with an empty list.
     */
    private final List<String> heard = new ArrayList<String>();

    /**
     * Resumes the SDK and waits until it is ready and getSplashProfiles returns three profiles, so
     * every test starts with the same offers.
     */
    private SdkManager start(final Application app) throws Exception {
        final SdkManager sdk = SdkManager.getInstance(app);
        sdk.onResume(app);
        StandIn.await("three READY splash offers", () -> sdk.isReady()
                && I2WAPI.getSplashProfiles(app, null, true, new ArrayList<String>()).size() == 3);
        return sdk;
    }

    /**
     * Registers a listener that logs "closed", shows the splash, and builds and sets up the
     * activity from the next started intent. Returns null when showing started no activity.
     */
    private SplashAdActivity show(Application app, SplashAD splash) {
        splash.setListener(new SplashAD.SplashAdListener() {
            @Override
            public void onClosed() {
                heard.add("closed");
            }
        });
        splash.show();
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : Robolectric.buildActivity(SplashAdActivity.class, intent).setup().get();
    }

    /**
     * Casts the adapter's item at the index to the page fragment, so its profile and format fields
     * can be read.
     */
    private static SplashPageFragment page(SplashViewPager pager, int index) {
        return (SplashPageFragment) ((SplashPagerAdapter) pager.getAdapter()).getItem(index);
    }

    @Test
    public void aHybridSplashShowsItsOffersInAPagerUntilBackThenNoneInsideTheGuardTime() throws Exception {
        Application app = StandIn.freshSdk();
        SdkManager sdk = start(app);
        SplashAdActivity activity = show(app, sdk.loadSplashAD(app, false, false));
        View root = activity.getWindow().getDecorView();
        final SplashViewPager pager = find(root, SplashViewPager.class);
        PageIndicator indicator = find(root, PageIndicator.class);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, indicator.getChildCount());

        // every page, the ones beside the first half a second later, shows its offer's image
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 3; ++i) {
            final ImageView image = find(page(pager, i).getView(), FixedImageView.class);
            StandIn.await("the image of page " + i, () -> image.getDrawable() != null);
        }
        assertEquals(104, page(pager, 0).profile.getId());
        assertEquals(108, page(pager, 2).profile.getId());

        // three seconds a page
        assertEquals(0, pager.getCurrentItem());
        // With the 1200 ms already idled, 1200 + 2000 = 3200 ms passes the three-second page time,
        // so the pager has moved to page 1.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(1, pager.getCurrentItem());
        ImageView firstDot = (ImageView) indicator.getChildAt(0);
        ImageView secondDot = (ImageView) indicator.getChildAt(1);
        // The first two dots now have different drawables, so the indicator marks page 1 apart
        // from page 0.
        assertTrue(firstDot.getDrawable() != secondDot.getDrawable());
        // the platform draws the pager while it scrolls (250 ms): its last frames end the scroll
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Two computeScroll calls play the part of the scroll's final frames and let it settle on
        // page 1. Then 300 + 2700 = 3000 ms gives page 1 its full three seconds before the move to
        // page 2.
        pager.computeScroll();
        pager.computeScroll();
        ShadowLooper.idleMainLooper(2700, TimeUnit.MILLISECONDS);
        assertEquals(2, pager.getCurrentItem());

        // events stored while an upload runs wait for the next one: let the impressions' end
        StandIn.await("the second page's impression", () -> uploaded("impression") == 2);
        // Once the second impression is counted, a short pause lets its upload finish before the
        // request log is cleared, so the close events below are counted alone.
        Thread.sleep(300);
        StandIn.clearRequests();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals("[closed]", heard.toString());
        // Because the log was cleared before the back press, this count holds only close events.
        StandIn.await("the close events", () -> uploaded("close") == 3);

        // the splash just shown keeps the next one away
        assertNull(show(app, sdk.loadSplashAD(app, false, false)));
        ShadowLooper.idleMainLooper();
        assertEquals("[closed, closed]", heard.toString());
    }

    /**
     * Idles one second of main-looper time on each check, so events posted there can move on to
     * upload, then reads how many of the given type the server received.
     */
    private static int uploaded(String type) throws Exception {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return StandIn.uploaded(type, 0);
    }

    @Test
    public void aSplashRecreatedOnItsSecondPageReopensThere() throws Exception {
        Application app = StandIn.freshSdk();
        start(app).loadSplashAD(app, false, false).show();
        ActivityController<SplashAdActivity> splash = Robolectric.buildActivity(SplashAdActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        SplashViewPager pager = find(splash.get().getWindow().getDecorView(), SplashViewPager.class);
        // 3300 ms passes the three-second page time. The two computeScroll calls finish the scroll
        // so the pager rests on page 1.
        ShadowLooper.idleMainLooper(3300, TimeUnit.MILLISECONDS);
        pager.computeScroll();
        pager.computeScroll();
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());

        // the screen turns: the activity is made again from its saved state
        splash.recreate();
        // The recreated activity has a new view tree, so the pager is looked up again. It must
        // reopen on page 1 from the saved state.
        assertEquals(1, find(splash.get().getWindow().getDecorView(), SplashViewPager.class).getCurrentItem());
    }

    @Test
    public void aSingleOfferSplashShowsThePlacementsCardAlone() throws Exception {
        Application app = StandIn.freshSdk();
        SdkManager sdk = start(app);
        // Loading by the "launch" placement gives a one-page pager holding offer 104 in the SPLASH
        // format.
        SplashAdActivity activity = show(app, sdk.loadSplashAdWithPlacement(app, "launch", false, false));
        SplashViewPager pager = find(activity.getWindow().getDecorView(), SplashViewPager.class);
        assertEquals(1, pager.getAdapter().getCount());
        SplashPageFragment page = page(pager, 0);
        assertEquals(104, page.profile.getId());
        assertEquals(AdFormat.SPLASH, page.format);
        final ImageView image = find(page.getView(), FixedImageView.class);
        StandIn.await("the image", () -> image.getDrawable() != null);
    }
}
