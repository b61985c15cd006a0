/*
 * Checks the MULTIOFFER video splash cards. The end-card splash sizes its cover to the body
 * dimensions and hides the cover and close button while the video plays. Its video height follows
 * the 1280x720 aspect ratio, taps on the video unmute and then mute, and at the video's end the
 * cover and close button return, with close finishing the activity. Its endcard appears at
 * presentation_time1, and a tap after the end replays the video and hides the endcard with no
 * slide-in. The synch card turns to its second endcard at presentation_time2 and back to the first
 * when stopped and hidden.
 */
package com.torrobex.sdk.expandable.card;

import static com.torrobex.sdk.expandable.card.Cards.find;
import static com.torrobex.sdk.expandable.card.Cards.image;
import static com.torrobex.sdk.expandable.card.Cards.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.TextureView;
import android.view.View;

import com.torrobex.sdk.StandIn;
import com.torrobex.sdk.layout.ScreenLayout;
import com.torrobex.sdk.layout.ScreenLayout.Dimension;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.ui.view.widget.PlaybackButton;
import com.torrobex.sdk.view.FixedImageView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashVideoCardTest {

    @Test
    public void endCardSplashPlaysTheCachedVideoUnderItsCoverAndClosesByItsButton() throws Exception {
        Cards cards = new Cards();
        cards.show(new SplashEndCard.Factory(), AdFormat.MULTIOFFER, cards.profile("SPLASH_VIDEO_ENDCARD",
                video() + ",COVER:" + image("i102.png", 320, 180) + ",ENDCARD1:" + image("i101.png", 320, 180),
                "presentation_time1:5000"));
        ScreenLayout screen = ScreenLayout.getInstance(cards.activity);
        FixedImageView cover = find(cards.host, FixedImageView.class, 0);
        PlaybackButton close = find(cards.host, PlaybackButton.class, 0);
        // The cover's drawable arrives later, so the test waits for it before measuring.
        StandIn.await("the cover", () -> cover.getDrawable() != null);
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getDimension(Dimension.MO_BODY_WIDTH), cover.getWidth());
        assertEquals(screen.getDimension(Dimension.MO_BODY_HEIGHT), cover.getHeight());

        cards.surfaceReady();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, cover.getVisibility());
        assertEquals(View.GONE, close.getVisibility());
        TextureView video = find(cards.host, TextureView.class, 0);
        // The video keeps the 1280x720 ratio at the cover's width, with integer division: a 720 px
        // width gives 720 * 720 / 1280 = 405 px.
        assertEquals(cover.getWidth() * 720 / 1280, video.getHeight());
        // The first tap unmutes and the second mutes, as the recorded events show.
        video.performClick();
        video.performClick();
        assertEquals("[start, show, unmute, mute]", cards.events.toString());

        // Six seconds covers the video's registered 6000 ms play time.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(cards.activity.isFinishing());
    }

    @Test
    public void endCardComesInAtItsPresentationTimeAndATapReplaysTheEndedVideo() throws Exception {
        Cards cards = new Cards();
        cards.show(new SplashEndCard.Factory(), AdFormat.MULTIOFFER, cards.profile("SPLASH_VIDEO_ENDCARD",
                video() + ",ENDCARD1:" + image("i101.png", 320, 180), "presentation_time1:5000"));
        // With no cover in this profile, the second FixedImageView is the one checked as the
        // endcard.
        FixedImageView endCard = find(cards.host, FixedImageView.class, 1);
        cards.surfaceReady();
        // 4800 ms is just before the 5000 ms presentation time, and 300 ms more puts playback past
        // it at 5100.
        ShadowLooper.idleMainLooper(4800, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, endCard.getVisibility());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, endCard.getVisibility());

        // One more second, to 6100 ms, takes playback past the 6 s end, so the following tap
        // replays.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        find(cards.host, TextureView.class, 0).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("[start, show, replay]", cards.events.toString());
        assertEquals(View.GONE, endCard.getVisibility());
        // the slide-in that the video's end queued does not come into the replay
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        // A translationY of 0 after 2500 ms shows the slide-in queued at the video's end never
        // moved the endcard.
        assertEquals(0f, endCard.getTranslationY(), 0f);
    }

    @Test
    public void synchCardTurnsToTheNextEndcardAtItsPresentationTimeAndBackWhenHidden() throws Exception {
        Cards cards = new Cards();
        AdPlayer card = cards.show(new VideoSynchCardView.VideoCardFactory(), AdFormat.MULTIOFFER,
                cards.profile("SPLASH_VIDEO_SYNCHCARD", video() + ",ENDCARD1:" + image("i101.png", 320, 180)
                        + ",ENDCARD2:" + image("i102.png", 320, 180), "presentation_time2:4000"));
        FixedImageView first = find(cards.host, FixedImageView.class, 2);
        FixedImageView second = find(cards.host, FixedImageView.class, 3);
        cards.surfaceReady();
        // 3900 ms is just before presentation_time2 of 4000, and 2000 ms more takes playback to
        // 5900.
        ShadowLooper.idleMainLooper(3900, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(View.GONE, second.getVisibility());
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, first.getVisibility());
        assertEquals(View.VISIBLE, second.getVisibility());

        // After stop and hide the first endcard is visible again and the second is gone.
        card.stop();
        card.hide();
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(View.GONE, second.getVisibility());
    }
}
