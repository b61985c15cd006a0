/*
 * Checks three splash image cards. The app-install card sizes its image to the content area, shows
 * only the app name when no icon or description is given, opens the ad from one button and
 * finishes the activity from the other. A general image card with a 1000 ms dismiss_time reports
 * "dismiss" once that much wall time has passed. The animation card builds a strip of three
 * slides, the two given plus the first again, and moves it left after a pause.
 */
package com.torrobex.sdk.expandable.card;

import static com.torrobex.sdk.expandable.card.Cards.find;
import static com.torrobex.sdk.expandable.card.Cards.image;
import static com.torrobex.sdk.expandable.card.Cards.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrobex.sdk.StandIn;
import com.torrobex.sdk.layout.ScreenAdapter;
import com.torrobex.sdk.layout.ScreenAdapter.LayoutKey;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.view.FixedImageView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashImageCardTest {

    @Test
    public void appInstallCardShowsTheImageAndTheAppAndOpensTheAdOrCloses() throws Exception {
        Cards cards = new Cards();
        cards.show(new SplashImageAppInstallPCard.Factory(), AdFormat.SPLASH, cards.profile(
                "SPLASH2_IMAGE_APPINSTALL_P", "IMAGE1:" + image("i104.png", 180, 320)
                        + ",APP_NAME:" + text("Demo app"), ""));
        ScreenAdapter screen = ScreenAdapter.getInstance(cards.activity);
        // The second FixedImageView in drawing order is the one whose size is checked against the
        // content area.
        FixedImageView image = find(cards.host, FixedImageView.class, 1);
        // The drawable is set later than the card is shown, so the test waits for it before
        // measuring.
        StandIn.await("the image", () -> image.getDrawable() != null);
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getSize(LayoutKey.CONTENT_WIDTH), image.getWidth());
        assertEquals(screen.getSize(LayoutKey.CONTENT_HEIGHT), image.getHeight());
        // no ICON and no APP_DESCRIPTION: the row shows the name alone
        assertEquals("Demo app", find(cards.host, TextView.class, 0).getText().toString());
        // The row holding the name is the LinearLayout's parent, and its height is the adapter's
        // info-area height.
        assertEquals(screen.getSize(LayoutKey.APPINSTALL_IMAGE_INFO_AREA_HEIGHT),
                ((android.view.View) find(cards.host, LinearLayout.class, 0).getParent()).getHeight());

        // The second ImageButton records a click, and the first finishes the activity.
        find(cards.host, ImageButton.class, 1).performClick();
        assertEquals("[start, show, click]", cards.events.toString());
        find(cards.host, ImageButton.class, 0).performClick();
        assertTrue(cards.activity.isFinishing());
    }

    @Test
    public void dismissTimerAsksTheHostToCloseOnceItsTimeHasPassed() throws Exception {
        Cards cards = new Cards();
        cards.show(new ClickableImageAdView.Factory(), AdFormat.SPLASH, cards.profile(
                "SPLASH2_IMAGE_GENERAL_P", "IMAGE1:" + image("i104.png", 180, 320), "dismiss_time:1000"));
        // the timer counts wall time from its first tick
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        // Looper time alone does not fire the timer, because it measures wall time.
        assertEquals("[start, show]", cards.events.toString());
        // A real sleep past the 1000 ms, followed by a looper advance, lets the next tick see the
        // time has passed.
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(cards.events.contains("dismiss"));
    }

    @Test
    public void animationCardMovesItsStripOneSlideAfterEachPause() throws Exception {
        Cards cards = new Cards();
        cards.show(new SplashAnimationCard.Factory(), AdFormat.MULTIOFFER, cards.profile("SPLASH_ANIMATION",
                "IMAGE1:" + image("i104.png", 180, 320) + ",ICON2:" + image("i101.png", 320, 180)
                        + ",TITLE2:" + text("One") + ",TITLE3:" + text("Two"), ""));
        LinearLayout strip = find(cards.host, LinearLayout.class, 0);
        // two slides and the first again, so the jump back is not seen
        assertEquals(3, strip.getChildCount());
        // The first slide's left margin is what moves the strip, so it is read before and after
        // the pause.
        LinearLayout.LayoutParams first = (LinearLayout.LayoutParams) strip.getChildAt(0).getLayoutParams();
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        // After 900 ms the strip has not moved.
        assertEquals(0, first.leftMargin);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // About 2400 ms in, the first slide's margin is below minus half the strip width, so the
        // strip has moved left.
        assertTrue(first.leftMargin < -strip.getWidth() / 2);
    }
}
