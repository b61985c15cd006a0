/*
 * Shows the SPLASH2_VIDEO_GENERAL_P card with a cached video and cover, and checks that its
 * content area takes the screen adapter's content size. Once the surface is ready the video plays
 * with the close button hidden and the tutorial shown. A tap on the equalizer hides the tutorial
 * and unmutes, and a tap on the plain engage view records a click. After the 6 s of the video, the
 * close button appears.
 */
package com.torrobex.sdk.expandable.card;

import static com.torrobex.sdk.expandable.card.Cards.find;
import static com.torrobex.sdk.expandable.card.Cards.image;
import static com.torrobex.sdk.expandable.card.Cards.video;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.RelativeLayout;

import com.torrobex.sdk.layout.ScreenAdapter;
import com.torrobex.sdk.layout.ScreenAdapter.LayoutKey;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.ui.view.audio.AudioControl;
import com.torrobex.sdk.ui.view.equalizer.ClickTracker;
import com.torrobex.sdk.ui.view.widget.PlaybackButton;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Splash2VideoCardTest {

    @Test
    public void generalVideoCardPlaysInItsContentAreaAndItsEqualizerSwitchesTheSound() throws Exception {
        Cards cards = new Cards();
        cards.show(new SplashVideoGeneralPCard.Factory(), AdFormat.SPLASH, cards.profile(
                "SPLASH2_VIDEO_GENERAL_P", video() + ",COVER:" + image("i102.png", 320, 180), ""));
        ScreenAdapter screen = ScreenAdapter.getInstance(cards.activity);
        ShadowLooper.idleMainLooper();
        // find includes the root, so index 0 is the host layout itself and index 1 is the first
        // RelativeLayout inside it.
        RelativeLayout content = find(cards.host, RelativeLayout.class, 1);
        assertEquals(screen.getSize(LayoutKey.CONTENT_WIDTH), content.getLayoutParams().width);
        assertEquals(screen.getSize(LayoutKey.CONTENT_HEIGHT), content.getLayoutParams().height);

        // Hands the video view its surface so playback can start.
        cards.surfaceReady();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        PlaybackButton close = find(cards.host, PlaybackButton.class, 0);
        AudioControl tutorial = find(cards.host, AudioControl.class, 0);
        assertEquals(View.GONE, close.getVisibility());
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        // The equalizer tap records "unmute" and hides the tutorial.
        find(cards.host, ClickTracker.class, 0).performClick();
        assertEquals(View.GONE, tutorial.getVisibility());
        // the engage area at the bottom opens the ad
        for (int i = 0; i < content.getChildCount(); i++) {
            // Comparing the exact class matches only plain View instances, not subclasses such as
            // TextureView.
            if (content.getChildAt(i).getClass() == View.class) {
                content.getChildAt(i).performClick();
            }
        }
        assertEquals("[start, show, unmute, click]", cards.events.toString());

        // Six seconds is the play time Cards registers for the video, so by now the video has
        // ended.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, close.getVisibility());
    }
}
