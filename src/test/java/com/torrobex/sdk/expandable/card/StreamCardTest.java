/*
 * Builds CARD_* cards the way the class comment describes and checks their layout against
 * ScreenLayout's expandable dimensions. It also checks which cached file each image was decoded
 * from, the carousel and endcard timings, the equalizer's art and the pull-down card's growth.
 * stream builds and shows a card. playTo advances the main looper until the shared VideoPlayer
 * reaches a position. created reads the path a bitmap was decoded from. bar reports which
 * equalizer art was drawn.
 */
package com.torrobex.sdk.expandable.card;

import static com.torrobex.sdk.expandable.card.Cards.find;
import static com.torrobex.sdk.expandable.card.Cards.image;
import static com.torrobex.sdk.expandable.card.Cards.text;
import static com.torrobex.sdk.expandable.card.Cards.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrobex.sdk.StandIn;
import com.torrobex.sdk.StreamHelper;
import com.torrobex.sdk.layout.AdConfig;
import com.torrobex.sdk.layout.ScreenLayout;
import com.torrobex.sdk.layout.ScreenLayout.Dimension;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.prefetch.AdManager;
import com.torrobex.sdk.prefetch.VideoPlayer;
import com.torrobex.sdk.ui.view.equalizer.ClickTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/**
 * The CARD_* cards as a stream host builds them: through the registry, in the STREAM format, with
 * the stream's transient properties.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamCardTest {

    @Test
    public void imageAppCardShowsItsImageAboveTheAppRowAndATapOpensTheAd() throws Exception {
        Cards cards = new Cards();
        stream(cards, cards.profile("CARD_IMAGE_APPCARD", "IMAGE1:" + image("i101.png", 320, 180)
                + ",APP_NAME:" + text("Demo app") + ",APP_DESCRIPTION:" + text("Plays well"), ""));
        ScreenLayout screen = ScreenLayout.getInstance(cards.activity);
        int width = screen.getDimension(Dimension.EXPANDABLE_BODY_WIDTH);
        ImageView image = (ImageView) cards.host.findViewById(100);
        View row = cards.host.findViewById(5000);
        StandIn.await("the image", () -> image.getDrawable() != null);
        ShadowLooper.idleMainLooper();
        // The bitmap was decoded from the copy Cards put in the cache as card_i101.png.
        assertTrue(created(image).endsWith("card_i101.png"));
        assertEquals(width, image.getWidth());
        // The image keeps the 320x180 ratio at the body width: a 720 px width gives 720 * 180 /
        // 320 = 405 px.
        assertEquals(width * 180 / 320, image.getHeight());
        assertEquals(screen.getDimension(Dimension.EXPANDABLE_APPCARD_CARD_HEIGHT), row.getHeight());
        // The app row starts exactly where the image ends.
        assertEquals(image.getBottom(), row.getTop());
        assertEquals("Demo app", ((TextView) row.findViewById(101)).getText().toString());

        row.performClick();
        assertEquals("[start, show, click]", cards.events.toString());
    }

    @Test
    public void carouselAppCardFramesTheSlidesItHasAndTheAppRowAndATapOpensTheAd() throws Exception {
        Cards cards = new Cards();
        // no IMAGE2: the carousel has two slides
        stream(cards, cards.profile("CARD_ANIMATION_APPCARD", "IMAGE1:" + image("i101.png", 320, 180)
                + ",IMAGE3:" + image("i106.png", 320, 180) + ",APP_NAME:" + text("Demo app")
                + ",APP_DESCRIPTION:" + text("Plays well"), ""));
        // With IMAGE2 absent, the second ImageView is IMAGE3's slide, as the created() check below
        // shows.
        ImageView first = find(cards.host, ImageView.class, 0);
        ImageView second = find(cards.host, ImageView.class, 1);
        View row = cards.host.findViewById(5000);
        StandIn.await("the slides", () -> first.getDrawable() != null && second.getDrawable() != null);
        ShadowLooper.idleMainLooper();
        assertTrue(created(second).endsWith("card_i106.png"));
        // No third ImageView exists, so the missing IMAGE2 adds no empty slide.
        assertEquals(null, find(cards.host, ImageView.class, 2));
        assertEquals(ScreenLayout.getInstance(cards.activity).getDimension(Dimension.EXPANDABLE_BODY_WIDTH),
                first.getWidth());
        assertEquals(first.getBottom(), row.getTop());
        // one set of shadows frames the slides and the row together
        assertEquals(row.getBottom(), cards.host.findViewById(2000).getTop());

        // A tap on a slide also records a click.
        second.performClick();
        assertEquals("[start, show, click]", cards.events.toString());
    }

    @Test
    public void carouselShowsEachSlideForItsDisplayTimeAfterTheCrossfadeAndStartsAgainAfterTheLast()
            throws Exception {
        Cards cards = new Cards();
        stream(cards, cards.profile("CARD_ANIMATION_GENERAL", "IMAGE1:" + image("i101.png", 320, 180)
                + ",IMAGE2:" + image("i106.png", 320, 180), "display_time:800,transition_time:800"));
        ImageView first = find(cards.host, ImageView.class, 0);
        // the carousel counts wall time
        Thread.sleep(1000);
        // The looper advance lets the carousel's next check run after the real sleep.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // After the first 800 ms display the first slide becomes INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, first.getVisibility());
        // 1000 ms after the switch: 800 ms crossfade, then 200 ms of the 800 ms display
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, first.getVisibility());
        // About 2800 ms in, the second slide's display has ended at 800 + 800 + 800 = 2400 ms and
        // the carousel is back on the first slide.
        Thread.sleep(800);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, first.getVisibility());
    }

    @Test
    public void videoCardPlaysTheCachedVideoUnderItsCoverAndItsEqualizerFollowsTheSound()
            throws Exception {
        Cards cards = new Cards();
        ExpandableCard card = stream(cards, cards.profile("CARD_VIDEO_GENERAL", video() + ",COVER:"
                + image("i102.png", 320, 180), "engage_area:{left:0,top:0,width:720,height:100}"));
        int width = ScreenLayout.getInstance(cards.activity).getDimension(Dimension.EXPANDABLE_BODY_WIDTH);
        ImageView cover = find(cards.host, ImageView.class, 0);
        TextureView video = find(cards.host, TextureView.class, 0);
        ClickTracker equalizer = find(cards.host, ClickTracker.class, 0);
        StandIn.await("the cover", () -> cover.getDrawable() != null);
        ShadowLooper.idleMainLooper();
        assertTrue(created(cover).endsWith("card_i102.png"));
        assertEquals(width, video.getWidth());
        // The video keeps the 1280x720 ratio at the body width, and the cover takes the same
        // height.
        assertEquals(width * 720 / 1280, video.getHeight());
        assertEquals(video.getHeight(), cover.getHeight());

        cards.surfaceReady();
        playTo(cards, 1000);
        // One VideoPlayer from AdManager serves the cards, and isPlaying with the card's adKey
        // tells that it is playing this card's video.
        VideoPlayer player = AdManager.getInstance(cards.activity).getVideoPlayer();
        assertTrue(player.isPlaying(card.adKey));
        assertEquals(View.GONE, cover.getVisibility());
        // The equalizer starts in its off art. A video tap turns it on and records "unmute", and
        // an equalizer tap turns it off and records "mute".
        assertEquals("stream_eq_off.png", bar(cards, equalizer));
        video.performClick();
        assertEquals("stream_eq_on.png", bar(cards, equalizer));
        equalizer.performClick();
        assertEquals("stream_eq_off.png", bar(cards, equalizer));
        // the engage area over the top of the video opens the ad
        ViewGroup box = (ViewGroup) video.getParent();
        // The engage view is the last child of the video's parent box.
        box.getChildAt(box.getChildCount() - 1).performClick();
        assertEquals("[start, show, unmute, mute, click]", cards.events.toString());
    }

    @Test
    public void synchCardTurnsToEachEndcardAtItsPresentationTime() throws Exception {
        Cards cards = new Cards();
        stream(cards, cards.profile("CARD_VIDEO_SYNCHCARD", video() + ",COVER:" + image("i102.png", 320, 180)
                + ",ENDCARD1:" + image("i101.png", 320, 180) + ",ENDCARD2:" + image("i106.png", 320, 180),
                "presentation_time1:2000,presentation_time2:4000"));
        ImageView first = find(cards.host, ImageView.class, 1);
        ImageView second = find(cards.host, ImageView.class, 2);
        ShadowChoreographer.setPaused(true);
        cards.surfaceReady();
        // 1900 ms is just before presentation_time1 of 2000, and 2100 is just after it.
        playTo(cards, 1900);
        assertEquals(View.GONE, first.getVisibility());
        playTo(cards, 2100);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(View.GONE, second.getVisibility());
        // the last endcard turns in over two 800 ms halves
        playTo(cards, 5700);
        // The last turn starts at 4000 ms and its two 800 ms halves end at 5600, so by 5700 it has
        // finished.
        assertEquals(View.GONE, first.getVisibility());
        assertEquals(View.VISIBLE, second.getVisibility());
    }

    @Test
    public void pullDownCardShowsItsEndcardBelowTheVideoOnTheFirstSoundTap() throws Exception {
        Cards cards = new Cards();
        // A properties object of its own lets the test read isEngaged after the tap.
        StreamHelper.TransientProperties properties = new StreamHelper.TransientProperties("feed", 3, 1);
        ExpandableCard card = stream(cards, cards.profile("CARD_VIDEO_PULLDOWN", video() + ",COVER:"
                + image("i102.png", 320, 180) + ",ENDCARD1:" + image("i101.png", 320, 180), ""), properties);
        ImageView endcard = find(cards.host, ImageView.class, 0);
        View container = cards.host.findViewById(100);
        cards.surfaceReady();
        playTo(cards, 500);
        // The content height before the tap, to compare with the height after expansion.
        int height = card.contentLayout.getHeight();
        assertEquals(View.GONE, endcard.getVisibility());

        find(cards.host, TextureView.class, 0).performClick();
        // Advancing the looper 1500 ms lets the endcard open below the video.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, endcard.getVisibility());
        assertEquals(container.getBottom(), endcard.getTop());
        // The content grows by exactly the endcard's height.
        assertEquals(height + endcard.getHeight(), card.contentLayout.getHeight());
        assertTrue(properties.isEngaged());
    }

    /**
     * Builds the card of the profile's format as the stream host does and shows it.
     */
    private static ExpandableCard stream(Cards cards, ADProfile profile) {
        // Other tests use default properties for the "feed" placement.
        return stream(cards, profile, new StreamHelper.TransientProperties("feed", 1, 1));
    }

    private static ExpandableCard stream(Cards cards, ADProfile profile,
            StreamHelper.TransientProperties properties) {
        // The factory is chosen by the profile's format, and the card is built in the STREAM
        // format whatever that format is.
        ExpandableCard card = (ExpandableCard) CardFactoryRegistry.getFactory(profile.getFormat())
                .create(cards.activity, AdFormat.STREAM, profile, cards);
        // The placement and properties are set before the card is attached, started and shown.
        card.setPlacementId("feed");
        card.setProperties(properties);
        card.attachTo(cards.host);
        card.start();
        card.show();
        return card;
    }

    /**
     * Runs the main looper until the video has played the given time.
     */
    private static void playTo(Cards cards, int position) {
        VideoPlayer player = AdManager.getInstance(cards.activity).getVideoPlayer();
        // Each step advances the main looper 50 ms, so the position reached is at or past the
        // target, by at most about one step.
        while (player.getPosition() < position) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    private static String created(ImageView view) {
        // Robolectric's shadow bitmap remembers the file path it was decoded from.
        return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromPath();
    }

    /**
     * The art the equalizer draws its bars in.
     */
    private static String bar(Cards cards, View equalizer) {
        // Draws the equalizer into a throwaway 100x100 bitmap through a canvas that records the
        // bitmap passed to either drawBitmap overload.
        final List<Bitmap> drawn = new ArrayList<Bitmap>();
        equalizer.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn.add(bitmap);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                drawn.add(bitmap);
            }
        });
        // Returns the first name whose art from AdConfig is among the drawn bitmaps, or null if
        // neither was drawn.
        for (String name : new String[] {"stream_eq_on.png", "stream_eq_off.png"}) {
            Bitmap art = ((BitmapDrawable) AdConfig.getInstance(cards.activity).getDrawable(name)).getBitmap();
            if (drawn.contains(art)) {
                return name;
            }
        }
        return null;
    }
}
