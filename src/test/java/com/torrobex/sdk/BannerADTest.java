/*
 * Robolectric test that serves three banner placements, and then one placement with no fill,
 * through BannerADHelper inside a RelativeLayout. For each filled placement it waits until the
 * card's image is laid out and checks that the banner and the image both match the ScreenLayout
 * banner size. For the footer it also checks the video box's size and margin. It then taps the
 * image and waits until StandIn reports an impression and a click for that ad id. The header
 * placement must leave its banner empty and never call the listener.
 */
package com.torrobex.sdk;

import static com.torrobex.sdk.StandIn.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrobex.sdk.layout.ScreenLayout;
import com.torrobex.sdk.layout.ScreenLayout.Dimension;
import com.torrobex.sdk.prefetch.AdManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BannerADTest {

    /**
     * The topmost shown image of the view's tree that has a picture, in drawing order.
     */
    private static ImageView shownImage(View view) {
        ImageView found = null;
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            found = (ImageView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView child = shownImage(((ViewGroup) view).getChildAt(i));
            // Later children overwrite earlier ones, so the last visible image in drawing order
            // wins over its parent and earlier siblings; an invisible subtree returns null and
            // keeps the current pick.
            found = child != null ? child : found;
        }
        return found;
    }

    @Test
    public void aBannerFillsWithTheCardOfEachBannerFormatAndTracksItsTaps() throws Exception {
        StandIn.freshSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout layout = new RelativeLayout(activity);
        activity.setContentView(layout);
        AdManager manager = AdManager.getInstance(activity);
        manager.onActivityResume();
        // Waits until the loader has a width-720 profile for each of the three placements before
        // the loop requests any banner.
        StandIn.await("the banner profiles", () -> manager.getProfileLoader().getProfile("bottom", 720, null) != null
                && manager.getProfileLoader().getProfile("ticker", 720, null) != null
                && manager.getProfileLoader().getProfile("footer", 720, null) != null);
        ScreenLayout screen = ScreenLayout.getInstance(activity);

        // BANNER_IMAGE, BANNER_ANIMATION, BANNER_VIDEO_SYNCHCARD
        for (String[] served : new String[][] {{"bottom", "103"}, {"ticker", "301"}, {"footer", "302"}}) {
            // served[0] is the placement and served[1] is the ad id the uploads are checked
            // against.
            BannerAD banner = new BannerADHelper(activity, served[0]).requestAD();
            final List<String> ready = new ArrayList<String>();
            banner.setAdListener(() -> ready.add(served[0]));
            // Only one banner is attached at a time, so shownImage and the size checks see just
            // the current one.
            layout.removeAllViews();
            layout.addView(banner);
            StandIn.await("the banner of " + served[0], () -> {
                // The main looper is idled on each poll so that posted work runs; the width check
                // waits for layout, not just for a drawable.
                ShadowLooper.idleMainLooper();
                ImageView image = shownImage(banner);
                return image != null && image.getWidth() > 0;
            });
            assertEquals(1, ready.size());
            assertEquals(screen.getDimension(Dimension.BANNER_WIDTH), banner.getWidth());
            assertEquals(screen.getDimension(Dimension.BANNER_HEIGHT), banner.getHeight());
            ImageView image = shownImage(banner);
            assertEquals(banner.getWidth(), image.getWidth());
            assertEquals(banner.getHeight(), image.getHeight());
            if (served[0].equals("footer")) {
                TextureView video = find(banner, TextureView.class);
                assertEquals(screen.getDimension(Dimension.BANNER_VIDEO_WIDTH), video.getWidth());
                assertEquals(screen.getDimension(Dimension.BANNER_VIDEO_HEIGHT), video.getHeight());
                View box = (View) video.getParent();
                assertEquals(screen.getDimension(Dimension.BANNER_VIDEO_MARGIN), box.getLeft());
                // The video box must be the banner's last child, which puts it above the image in
                // drawing order.
                assertEquals(box, banner.getChildAt(banner.getChildCount() - 1));
            }

            banner.onStart();
            banner.onShow();
            image.performClick();
            int id = Integer.parseInt(served[1]);
            StandIn.await("the impression and the tap of " + id, () -> {
                // Each poll advances the looper one second so that delayed uploads can come due.
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                return StandIn.uploaded("impression", id) > 0 && StandIn.uploaded("click", id) > 0;
            });
        }

        BannerAD empty = new BannerADHelper(activity, "header").requestAD();
        final List<String> ready = new ArrayList<String>();
        empty.setAdListener(() -> ready.add("header"));
        layout.addView(empty);
        // The header banner gets a second of looper time, a real half-second and another idle, and
        // must still have no children and no listener call.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(0, empty.getChildCount());
        assertTrue(ready.isEmpty());
    }

}
