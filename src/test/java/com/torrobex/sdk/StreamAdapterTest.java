package com.torrobex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrobex.sdk.manager.SdkManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.prefetch.AdManager;
import com.torrobex.sdk.prefetch.AdProfileLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StreamAdapterTest {
    /**
     * adRows and assertAdRows compare against this exact String object with ==, so only inserted
     * markers count as ad rows, never a "row n" text.
     */
    private static final String AD = "ad";

    /**
     * An app's 40 rows; an ad row goes in where the adapter's onADLoaded says.
     */
    static class Rows {
        /**
         * The rows start as "row 0" to "row 39", and each accepted insert pushes the later rows
         * down by one.
         */
        final List<String> rows = new ArrayList<String>();
        /**
         * Every target asked for is recorded, refused ones too, so a test can compare asks with
         * actual inserts.
         */
        final List<Integer> targets = new ArrayList<Integer>();

        Rows() {
            for (int i = 0; i < 40; ++i) {
                rows.add("row " + i);
            }
        }

        int insert(CrystalExpressStreamAdapter adapter, int target) {
            targets.add(target);
            // A target past the end is refused with -1 and nothing changes; for example, 41 with
            // 40 rows. A target equal to the size appends at the end.
            if (target > rows.size()) {
                return -1;
            }
            rows.add(target, AD);
            // The list is told of the insert before the target is returned to the adapter as the
            // ad's row.
            adapter.notifyDataSetChanged();
            return target;
        }

        View view(CrystalExpressStreamAdapter adapter, int position, Context context) {
            // A non-null view means the adapter has an ad for this position. Otherwise a new
            // TextView with the row's text is built, and convertView is never reused.
            View ad = adapter.getAD(position);
            if (ad != null) {
                return ad;
            }
            TextView text = new TextView(context);
            text.setText(rows.get(position));
            return text;
        }
    }

    static class DeferFeed extends DeferStreamAdapter {
        final Rows rows = new Rows();

        DeferFeed(Context context, String placement) {
            super(context, placement);
        }

        @Override
        public int getDefaultMinPosition(int position) {
            return position;
        }

        @Override
        public int onADLoaded(int target) {
            return rows.insert(this, target);
        }

        @Override
        public int getCount() {
            return rows.rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return rows.view(this, position, parent.getContext());
        }
    }

    /**
     * Works like DeferFeed, but over FixPositionStreamAdapter and without a getDefaultMinPosition
     * override.
     */
    static class FixedFeed extends FixPositionStreamAdapter {
        final Rows rows = new Rows();

        FixedFeed(Context context, String placement) {
            super(context, placement);
        }

        @Override
        public int onADLoaded(int target) {
            return rows.insert(this, target);
        }

        @Override
        public int getCount() {
            return rows.rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return rows.view(this, position, parent.getContext());
        }
    }

    /**
     * The SDK started through the shell, with both news profiles (image 101, video 102) ready.
     */
    private static Activity startedApp() throws Exception {
        final Application app = StandIn.freshSdk();
        SdkManager.getInstance(app).onResume(app);
        StandIn.await("both stream profiles", () -> {
            if (!SdkManager.getInstance(app).isReady()) {
                return false;
            }
            AdProfileLoader loader = AdManager.getInstance(app).getProfileLoader();
            // Each call returns one profile, so the loader is asked twice, and the check uses the
            // sum of the ids instead of their order: 101 + 102 = 203.
            ADProfile first = loader.getProfile("feed2", 720, null);
            ADProfile second = loader.getProfile("feed2", 720, null);
            return first != null && second != null && first.getId() + second.getId() == 101 + 102;
        });
        // After this clear, the impressions counted later come only from the feed under test.
        StandIn.clearRequests();
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Shows the adapter in a list and scrolls it to the end, a screen at a time.
     */
    private static void scrollThrough(Activity activity, CrystalExpressStreamAdapter adapter) throws Exception {
        CrystalExpressListView list = new CrystalExpressListView(activity);
        // The adapter is made active before the list gets it.
        adapter.setActive();
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Each of the 60 rounds does three things: it advances the looper 100 ms, sleeps 20 ms of
        // real time for background work, then runs the looper. It then selects the last visible
        // row, capped at count - 1, so the list moves down a screen each round as inserts make it
        // longer.
        for (int i = 0; i < 60; ++i) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            list.setSelection(Math.min(list.getLastVisiblePosition(), adapter.getCount() - 1));
        }
    }

    /**
     * Impression events uploaded; the engine uploads its events a flush delay after they come.
     */
    private static int uploadedImpressions() throws Exception {
        // The 1 s of looper time covers the flush delay, and itemId 0 counts impressions of both
        // profiles.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return StandIn.uploaded("impression", 0);
    }

    private static List<Integer> adRows(Rows rows) {
        List<Integer> ads = new ArrayList<Integer>();
        for (int i = 0; i < rows.rows.size(); ++i) {
            if (rows.rows.get(i) == AD) {
                ads.add(i);
            }
        }
        return ads;
    }

    /**
     * Each ad row is an ad as the adapter tells and shows its profile's card; the other rows are not.
     */
    private static void assertAdRows(CrystalExpressStreamAdapter adapter, Rows rows) {
        for (int i = 0; i < rows.rows.size(); ++i) {
            // The message names the row that fails.
            assertEquals("row " + i, rows.rows.get(i) == AD, adapter.isAd(i));
        }
        for (int row : adRows(rows)) {
            // Every ad row's view must be an InstreamADView that isAd(View) recognizes. Its ADID
            // must be one of the two profiles, and it must hold at least one child view.
            InstreamADView view = (InstreamADView) adapter.getAD(row);
            assertTrue(adapter.isAd(view));
            assertTrue(view.getADID() == 101 || view.getADID() == 102);
            assertTrue(view.getChildCount() > 0);
        }
    }

    @Test
    public void aDeferredFeedGetsAdsInTheServedRangeAtTheServedFrequency() throws Exception {
        Activity activity = startedApp();
        DeferFeed feed = new DeferFeed(activity, "feed2");
        scrollThrough(activity, feed);

        // range 3-30 (list positions 2-29), frequency 4: an ad, then at least 4 rows to the next
        List<Integer> ads = adRows(feed.rows);
        // Frequency 4 means at least 4 app rows between ads, so indices differ by 5 or more, as in
        // 2 then 7.
        assertTrue(ads.toString(), ads.size() >= 3);
        assertEquals(2, (int) ads.get(0));
        for (int i = 0; i < ads.size(); ++i) {
            assertTrue(ads.toString(), ads.get(i) <= 29);
            assertTrue(ads.toString(), i == 0 || ads.get(i) - ads.get(i - 1) >= 5);
        }
        // Because targets also keeps refused asks, equality shows every ask was accepted, in
        // order.
        assertEquals(feed.rows.targets, ads);
        assertAdRows(feed, feed.rows);
        StandIn.await("the impressions", () -> StandIn.requested("/track/imp"));
        // There must be exactly one impression event for each ad row.
        StandIn.await("an impression event of each ad", () -> uploadedImpressions() == ads.size());
    }

    @Test
    public void aFixedPositionFeedGetsItsAdsAtTheFixedPositions() throws Exception {
        Activity activity = startedApp();
        FixedFeed feed = new FixedFeed(activity, "feed2");
        scrollThrough(activity, feed);

        // These are the six positions the fixed converter asks at in StreamPositionTest.
        assertEquals(Arrays.asList(2, 7, 12, 17, 22, 27), adRows(feed.rows));
        assertAdRows(feed, feed.rows);
        StandIn.await("the impressions", () -> StandIn.requested("/track/imp"));
        StandIn.await("an impression event of each ad", () -> uploadedImpressions() == 6);
    }

    @Test
    public void aListShownBeforeTheCoreIsLoadedScrollsWithNoAdRows() throws Exception {
        // The SDK is never resumed here, so no ad can load.
        StandIn.freshSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeferFeed feed = new DeferFeed(activity, "feed2");
        CrystalExpressListView list = new CrystalExpressListView(activity);
        feed.onResume();
        list.setAdapter(feed);
        activity.setContentView(list);
        ShadowLooper.idleMainLooper();
        list.setSelection(20);
        ShadowLooper.idleMainLooper();

        // After scrolling to row 20, the feed still has its 40 rows, and the first child shown is
        // not an ad.
        assertEquals(40, feed.getCount());
        assertFalse(feed.isAd(list.getChildAt(0)));
    }

    @Test
    public void aPlacementTheServerDoesNotServeGetsNoAdRows() throws Exception {
        Activity activity = startedApp();
        DeferFeed feed = new DeferFeed(activity, "nowhere");
        scrollThrough(activity, feed);

        // No target is ever asked for, and all 40 rows stay plain rows.
        assertEquals(new ArrayList<Integer>(), feed.rows.targets);
        assertEquals(40, feed.getCount());
        for (int i = 0; i < 40; ++i) {
            assertFalse(feed.isAd(i));
        }
    }
}
