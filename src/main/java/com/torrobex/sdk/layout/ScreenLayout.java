/*
 * Works out pixel sizes for screen regions, cards, banners, audio waves, marquees and web view
 * bars from a reference design 720 pixels wide and 1280 high, scaled to the device's shorter
 * screen side. configure stores density and a portrait width and height, picks an aspect-ratio
 * bucket, and then calls loadBaseDimensions and computeDerived. loadBaseDimensions writes the
 * reference numbers, plus overrides for the bucket, into an int array indexed by Dimension
 * ordinal. computeDerived scales those numbers in place and then derives body sizes by
 * subtraction. getInstance builds one shared instance from the Activity's display metrics on its
 * first call, and getDimension reads from the array.
 */
package com.torrobex.sdk.layout;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.torrobex.sdk.util.DeviceUtils;

import java.math.BigDecimal;

/**
 * Holds a single table of integer pixel values with one slot per Dimension constant. Each
 * configure call rewrites every slot from the reference numbers before scaling, so configuring
 * again with new metrics does not multiply earlier results a second time.
 */
public class ScreenLayout {
    /**
     * Each constant's ordinal is its index into the values array, and the constructor sizes that
     * array from Dimension.values().length. Adding or reordering constants therefore only shifts
     * indices. A new constant reads 0 until loadBaseDimensions or computeDerived assigns it.
     */
    public static enum Dimension {
        SCREEN_WIDTH,
        SCREEN_HEIGHT,

        // MO body
        MO_BODY_SIDE_MARGIN,
        MO_BODY_WIDTH,
        MO_BODY_HEIGHT,

        // MO title area
        MO_TITLE_MARGIN_TOP,
        MO_TITLE_HEIGHT,
        MO_CLOSE_BUTTON_SIZE,

        // MO page index
        MO_PAGE_INDEX_HEIGHT,
        MO_PAGE_INDEX_ICON_SIZE,
        MO_PAGE_INDEX_ICON_MARGIN,

        // SO body
        SO_BODY_SIDE_MARGIN,
        SO_BODY_WIDTH,
        SO_BODY_HEIGHT,

        // SO title area
        SO_TITLE_MARGIN_TOP,
        SO_TITLE_HEIGHT,
        SO_CLOSE_BUTTON_SIZE,
        SO_BODY_BOTTOM_MARGIN,

        // flip body
        FLIP_VERTICAL_MARGIN,
        FLIP_SIDE_MARGIN,
        FLIP_BODY_WIDTH,
        FLIP_BODY_HEIGHT,

        // outer border and padding
        EXPANDABLE_CONTENT_TOP_BOTTOM_PADDING,
        EXPANDABLE_CONTENT_LEFT_RIGHT_PADDING,

        // border
        EXPANDABLE_CONTENT_BORDER_SIZE,

        // two border in one partition
        EXPANDABLE_CONTENT_MIDDLE_BORDER_SIZE,

        // body size
        EXPANDABLE_BODY_WIDTH,

        // end of content
        EXPANDABLE_END_OF_CONTENT_CONTENT_VERTICAL_MAGRIN,
        EXPANDABLE_END_OF_CONTENT_VIDEO_COUNTDOWN_RIGHT_MARGIN,
        EXPANDABLE_END_OF_CONTENT_VIDEO_COUNTDOWN_TOP_MARGIN,
        EXPANDABLE_END_OF_CONTENT_PADDING_LEFT_RIGHT,
        EXPANDABLE_END_OF_CONTENT_PADDING_TOP_BOTTOM,
        EXPANDABLE_END_OF_CONTENT_BORDER_SIZE,

        // border size
        EXPANDABLE_CONTENT_BORDER_WIDTH,


        // audio control dimensions
        EXPANDABLE_AUDIO_CONTROL_WIDTH,
        EXPANDABLE_AUDIO_CONTROL_HEIGHT,

        // video synchcard
        EXPANDABLE_VIDEO_SYNCHCARD_HEIGHT,

        // Splash audio control dimensions
        SPLASH_AUDIO_CONTROL_WIDTH,
        SPLASH_AUDIO_CONTROL_HEIGHT,

        // replay control dimensions
        SPLASH_REPLAY_MARGIN_TOP,
        SPLASH_REPLAY_SIZE,

        // Splash video countdown metrics
        SPLASH_VIDEO_COUNTDOWN_TOP_MARGIN,
        SPLASH_VIDEO_COUNTDOWN_RIGHT_MARGIN,
        SPLASH_VIDEO_COUNTDOWN_TEXT_SIZE,
        SPLASH_VIDEO_COUNTDOWN_TEXT_WIDTH,

        //Expandable video countdown metrics
        EXPANDABLE_VIDEO_COUNTDOWN_TOP_MARGIN,
        EXPANDABLE_VIDEO_COUNTDOWN_RIGHT_MARGIN,
        EXPANDABLE_VIDEO_COUNTDOWN_TEXT_SIZE,
        EXPANDABLE_VIDEO_COUNTDOWN_TEXT_WIDTH,

        // video synchcard card/body height
        MO_VIDEO_SYNCHCARD_CARD_HEIGHT,
        SO_VIDEO_SYNCHCARD_CARD_HEIGHT,
        FLIP_VIDEO_SYNCHCARD_CARD_HEIGHT,

        MO_VIDEO_SYNCHCARD_BODY_HEIGHT,
        SO_VIDEO_SYNCHCARD_BODY_HEIGHT,
        FLIP_VIDEO_SYNCHCARD_BODY_HEIGHT,

        // video customcard card/body height
        MO_VIDEO_CUSTOMCARD_CARD_HEIGHT,
        SO_VIDEO_CUSTOMCARD_CARD_HEIGHT,
        FLIP_VIDEO_CUSTOMCARD_CARD_HEIGHT,

        MO_VIDEO_CUSTOMCARD_BODY_HEIGHT,
        SO_VIDEO_CUSTOMCARD_BODY_HEIGHT,
        FLIP_VIDEO_CUSTOMCARD_BODY_HEIGHT,

        // video appcard card/body height
        MO_VIDEO_APPCARD_CARD_HEIGHT,
        SO_VIDEO_APPCARD_CARD_HEIGHT,
        FLIP_VIDEO_APPCARD_CARD_HEIGHT,

        MO_VIDEO_APPCARD_BODY_HEIGHT,
        SO_VIDEO_APPCARD_BODY_HEIGHT,
        FLIP_VIDEO_APPCARD_BODY_HEIGHT,

        // Banner dimensions
        BANNER_WIDTH,
        BANNER_HEIGHT,
        BANNER_VIDEO_MARGIN,
        BANNER_VIDEO_PADDING,
        BANNER_VIDEO_WIDTH,
        BANNER_VIDEO_HEIGHT,

        // Splash appcard metrics
        SPLASH_APPCARD_TEXT_AREA_WIDTH,
        SPLASH_APPCARD_APPNAME_TOP_MARGIN,
        SPLASH_APPCARD_APPNAME_LEFT_MARGIN,
        SPLASH_APPCARD_APPNAME_TEXT_SIZE,
        SPLASH_APPCARD_APPDESC_TEXT_SIZE,

        // Expandable appcard metrics
        EXPANDABLE_APPCARD_TEXT_AREA_WIDTH,
        EXPANDABLE_APPCARD_CARD_HEIGHT,
        EXPANDABLE_APPCARD_APPNAME_TOP_MARGIN,
        EXPANDABLE_APPCARD_APPNAME_LEFT_MARGIN,
        EXPANDABLE_APPCARD_APPNAME_TEXT_SIZE,
        EXPANDABLE_APPCARD_APPDESC_TEXT_SIZE,

        // Pull down Endcard
        EXPANDABLE_PULL_DOWN_ENDCARD_HEIGHT,

        // Expandable brandcard
        EXPANDABLE_BRANDCARD_CARD_HEIGHT,
        EXPANDABLE_BRANDCARD_ICON_SIZE,
        EXPANDABLE_BRANDCARD_TEXT_WIDTH,
        EXPANDABLE_BRANDCARD_TEXT_SIZE,
        EXPANDABLE_BRANDCARD_ICON_LEFT_MARGIN,
        EXPANDABLE_BRANDCARD_TEXT_LEFT_MARGIN,
        EXPANDABLE_VBRANDCARD_WIDTH,

        // rotate metrics
        SPLASH_VIDEO_ROTATE_SMALL_VIDEO_WIDTH,
        SPLASH_VIDEO_ROTATE_SMALL_VIDEO_HEIGHT,
        SPLASH_VIDEO_ROTATE_SMALL_VIDEO_TOP_MARGIN,
        SPLASH_VIDEO_ROTATE_BIG_VIDEO_TOP_MARGIN,
        SPLASH_VIDEO_ROTATE_DONE_WIDTH,
        SPLASH_VIDEO_ROTATE_DONE_HEIGHT,

        // audio splash wave metrics
        SPLASH_AUDIO_WAVE_MARGIN_TOP,
        SPLASH_AUDIO_WAVE_MARGIN_LEFT,
        SPLASH_AUDIO_WAVE_HEIGHT,
        SPLASH_AUDIO_LONG_BAR_WIDTH,
        SPLASH_AUDIO_LONG_BAR_MIN_HEIGHT,
        SPLASH_AUDIO_LONG_BAR_MAX_HEIGHT,
        SPLASH_AUDIO_LONG_BAR_SHADOW_SIZE,

        // audio stream wave metrics
        STREAM_AUDIO_WAVE_MARGIN_TOP,
        STREAM_AUDIO_WAVE_MARGIN_LEFT,
        STREAM_AUDIO_WAVE_HEIGHT,
        STREAM_AUDIO_LONG_BAR_WIDTH,
        STREAM_AUDIO_LONG_BAR_MIN_HEIGHT,
        STREAM_AUDIO_LONG_BAR_MAX_HEIGHT,
        STREAM_AUDIO_LONG_BAR_SHADOW_SIZE,
        STREAM_AUDIO_LONG_BAR_INNER_MARGIN,

        // audio content wave metrics
        CONTENT_AUDIO_WAVE_MARGIN_TOP,
        CONTENT_AUDIO_WAVE_MARGIN_LEFT,
        CONTENT_AUDIO_WAVE_HEIGHT,
        CONTENT_AUDIO_LONG_BAR_WIDTH,
        CONTENT_AUDIO_LONG_BAR_MIN_HEIGHT,
        CONTENT_AUDIO_LONG_BAR_MAX_HEIGHT,
        CONTENT_AUDIO_LONG_BAR_SHADOW_SIZE,

        // card marquee metrics
        CARD_MARQUEE_MARGIN_TOP,
        CARD_MARQUEE_TEXT_SIZE,
        CARD_MARQUEE_TEXT_HEIGHT,
        CARD_MARQUEE_MARGIN_LEFT,
        CARD_MARQUEE_MARGIN_RIGHT,

        // splash marquee metrics
        SPLASH_MARQUEE_MARGIN_TOP,
        SPLASH_MARQUEE_TEXT_SIZE,
        SPLASH_MARQUEE_TEXT_HEIGHT,
        SPLASH_MARQUEE_MARGIN_LEFT,
        SPLASH_MARQUEE_MARGIN_RIGHT,

        // marquee change position
        MARQUEE_CHANGE_POSITION,

        SPLASH_AUDIO_TUTORIAL_SIZE,

        // web view metrics
        WEB_VIEW_NAVGATION_BAR_HEIGHT,
        WEB_VIEW_CLOSE_BTN_SIZE,
        WEB_VIEW_TITLE_TEXT_SIZE,
        WEB_VIEW_TITLE_WIDTH,
        WEB_VIEW_TITLE_WIDTH2,
        WEB_VIEW_TITLE_MARGIN_TOP,
        WEB_VIEW_URL_TEXT_SIZE,
        WEB_VIEW_PROGRESS_HEIGHT,
        WEB_VIEW_TITLE_MARGIN_LEFT,
        WEB_VIEW_DIVISION_LINE_HEIGHT,
        WEB_VIEW_DIRECT_BTN_WIDTH,
        WEB_VIEW_DIRECT_BTN_HEIGHT,


    }

    /**
     * Buckets for height divided by width, rounded to two decimals: 1.78 and above, 1.67 up to
     * 1.78, 1.60 up to 1.67, and anything lower. RATIO_178 takes the reference numbers with no
     * overrides.
     */
    public enum AspectRatio {
        RATIO_178,
        RATIO_167,
        RATIO_16,
        RATIO_15,
    }

    /**
     * Used only until configure picks a bucket; getInstance always calls configure, so callers of
     * getRatio see a measured bucket.
     */
    final private static AspectRatio defaultRatio = AspectRatio.RATIO_178;

    private AspectRatio ratio = defaultRatio;
    /**
     * Read only by applyTextScale; layout sizes use scale instead.
     */
    private float density = 1.0f;
    /**
     * Portrait-normalised after configure, so width is always the shorter side; the defaults equal
     * the reference design.
     */
    private int width = 720;
    private int height = 1280;
    /**
     * Shorter side divided by 720, for example 1.5 for a 1080 pixel wide screen or 0.75 for 540.
     */
    private double scale = 1.0;
    /**
     * Allocated once in the constructor and overwritten in place by every configure call.
     */
    private int[] values = null;

    /**
     * Taken from DeviceUtils.isTablet() in configure; when true, applyTextScale keeps text sizes
     * at their reference numbers.
     */
    private boolean tablet = false;

    /**
     * Returns whatever the last configure call produced for this key, in pixels.
     */
    public int getDimension(Dimension key) {
        return getValue(key);
    }

    /**
     * Created lazily by getInstance; the constructor is private, so this is the only instance
     * callers can reach.
     */
    private static ScreenLayout instance = null;

    /**
     * Synchronized so two threads cannot both see null and build two instances. The Activity is
     * used only on the first call; later calls ignore it and return the sizes computed then. A
     * rotation or a different window does not trigger recomputation unless configure is called
     * directly. The first call needs a non-null Activity, because its window manager is queried.
     */
    public synchronized static ScreenLayout getInstance(Activity context) {
        if (null == instance) {
            instance = new ScreenLayout();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // Fills displayMetrics with the default display's size in pixels and its density,
            // which configure then normalises to portrait.
            context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // Runs while the class lock is held, so no other caller can obtain the instance before
            // its table is filled.
            instance.configure(
                    displayMetrics.density, displayMetrics.widthPixels, displayMetrics.heightPixels);
        }

        return instance;
    }

    /**
     * Every slot starts at 0 until configure writes it.
     */
    private ScreenLayout() {
        values = new int[Dimension.values().length];
    }

    private int getValue(Dimension key) {
        return values[key.ordinal()];
    }

    private void setValue(Dimension key, int value) {
        values[key.ordinal()] = value;
    }

    /**
     * Multiplies the stored value by scale and floors the result, then writes it back over the
     * original. For example, 80 at scale 1.5 becomes 120, and 50 at scale 0.75 becomes 37.5,
     * floored to 37. Because the method overwrites its own input, calling it twice for one key in
     * a single configure pass would scale that key twice.
     */
    private void applyScale(Dimension key) {
        int original = getValue(key);
        int scaleValue = (int)Math.floor(original * scale);
        setValue(key, scaleValue);
    }

    /**
     * Text sizes follow density rather than width, except on screens narrower than 720 pixels. On
     * a tablet, halving and doubling leave the reference number unchanged. Otherwise the reference
     * number is halved and multiplied by density; for example, 28 at density 3.0 gives 42.
     */
    private void applyTextScale(Dimension key) {
        int original = getValue(key);

        if (tablet) {
            int scaleValue = (int) Math.floor((original / 2.0f * 2f));
            setValue(key, scaleValue);
        } else {
            if (scale >= 1.0) {
                int scaleValue = (int) Math.floor((original / 2.0f * density));
                setValue(key, scaleValue);
            } else {
                // advScale runs from 0.75 as scale nears 0 up to 1 at scale 1, so narrow screens
                // lose at most a quarter of the text size, and the result meets the scale >= 1
                // branch without a jump. For example, scale 0.75 gives (1 + 0.875) / 2 = 0.9375,
                // and 28 / 2 * 2.0 * 0.9375 = 26.25, floored to 26.
                double advScale;
                advScale = (1f + (1 + scale) / 2f) / 2f;
                int scaleValue = (int)Math.floor(original / 2.0f * density * advScale);
                setValue(key, scaleValue);
            }
        }
    }


    /**
     * Writes the reference numbers for a 720 by 1280 screen, then overrides some of them for the
     * chosen bucket. It must run after configure sets ratio and before computeDerived, which
     * scales these numbers in place.
     */
    private void loadBaseDimensions() {
        // Replaced by the real portrait size at the start of computeDerived; kept here only so
        // every slot starts from a known number.
        setValue(Dimension.SCREEN_WIDTH, 720);
        setValue(Dimension.SCREEN_HEIGHT, 1280);

         // MO
        setValue(Dimension.MO_TITLE_MARGIN_TOP, 50);
        setValue(Dimension.MO_TITLE_HEIGHT, 80);
        setValue(Dimension.MO_BODY_SIDE_MARGIN, 20);
        setValue(Dimension.MO_CLOSE_BUTTON_SIZE, 80);
        setValue(Dimension.MO_PAGE_INDEX_HEIGHT, 130);
        setValue(Dimension.MO_PAGE_INDEX_ICON_SIZE, 24);
        setValue(Dimension.MO_PAGE_INDEX_ICON_MARGIN, 18);

        // SO
        setValue(Dimension.SO_TITLE_MARGIN_TOP, 90);
        setValue(Dimension.SO_TITLE_HEIGHT, 80);
        setValue(Dimension.SO_BODY_SIDE_MARGIN, 20);
        setValue(Dimension.SO_CLOSE_BUTTON_SIZE, 80);
        setValue(Dimension.SO_BODY_BOTTOM_MARGIN, 90);

        // Expandable
        setValue(Dimension.EXPANDABLE_BODY_WIDTH, 680);
        setValue(Dimension.EXPANDABLE_CONTENT_BORDER_WIDTH, 1);
        setValue(Dimension.EXPANDABLE_CONTENT_BORDER_SIZE, 3);
        setValue(Dimension.EXPANDABLE_CONTENT_MIDDLE_BORDER_SIZE, 2);
        setValue(Dimension.EXPANDABLE_END_OF_CONTENT_PADDING_LEFT_RIGHT, 10);
        setValue(Dimension.EXPANDABLE_END_OF_CONTENT_PADDING_TOP_BOTTOM, 50);
        setValue(Dimension.EXPANDABLE_END_OF_CONTENT_BORDER_SIZE, 10);
        setValue(Dimension.EXPANDABLE_CONTENT_TOP_BOTTOM_PADDING, 10);
        setValue(Dimension.EXPANDABLE_CONTENT_LEFT_RIGHT_PADDING, 18);
        setValue(Dimension.EXPANDABLE_END_OF_CONTENT_CONTENT_VERTICAL_MAGRIN, 20);
        // Neither of these two countdown margins is passed to applyScale in computeDerived, so
        // they keep these pixel numbers on every screen width.
        setValue(Dimension.EXPANDABLE_END_OF_CONTENT_VIDEO_COUNTDOWN_TOP_MARGIN, 28);
        setValue(Dimension.EXPANDABLE_END_OF_CONTENT_VIDEO_COUNTDOWN_RIGHT_MARGIN, 28);

        // flip mode
        setValue(Dimension.FLIP_VERTICAL_MARGIN, 57);
        setValue(Dimension.FLIP_SIDE_MARGIN, 20);
        // Only the flip sizes and the FLIP card heights below are used as written and then scaled;
        // no derived formula in computeDerived replaces them.
        setValue(Dimension.FLIP_BODY_WIDTH, 680);
        setValue(Dimension.FLIP_BODY_HEIGHT, 1020);

        // Splash video countdown
        setValue(Dimension.SPLASH_VIDEO_COUNTDOWN_TOP_MARGIN, 15);
        setValue(Dimension.SPLASH_VIDEO_COUNTDOWN_RIGHT_MARGIN, 19);
        setValue(Dimension.SPLASH_VIDEO_COUNTDOWN_TEXT_SIZE, 26);
        setValue(Dimension.SPLASH_VIDEO_COUNTDOWN_TEXT_WIDTH, 94);

        // Expandable video countdown
        setValue(Dimension.EXPANDABLE_VIDEO_COUNTDOWN_TOP_MARGIN, 15);
        setValue(Dimension.EXPANDABLE_VIDEO_COUNTDOWN_RIGHT_MARGIN, 15);
        setValue(Dimension.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_SIZE, 22);
        setValue(Dimension.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_WIDTH, 90);

        // Audio Control
        setValue(Dimension.SPLASH_AUDIO_CONTROL_WIDTH, 180);
        setValue(Dimension.SPLASH_AUDIO_CONTROL_HEIGHT, 100);

        setValue(Dimension.EXPANDABLE_AUDIO_CONTROL_WIDTH, 90);
        setValue(Dimension.EXPANDABLE_AUDIO_CONTROL_HEIGHT, 60);

        // Replay Control
        setValue(Dimension.SPLASH_REPLAY_MARGIN_TOP, 380);
        setValue(Dimension.SPLASH_REPLAY_SIZE, 110);

        // Appcard size
        setValue(Dimension.SPLASH_APPCARD_TEXT_AREA_WIDTH, 400);
        setValue(Dimension.SPLASH_APPCARD_APPNAME_TOP_MARGIN, 30);
        setValue(Dimension.SPLASH_APPCARD_APPNAME_LEFT_MARGIN, 30);
        setValue(Dimension.SPLASH_APPCARD_APPNAME_TEXT_SIZE, 28);
        setValue(Dimension.SPLASH_APPCARD_APPDESC_TEXT_SIZE, 26);

        // Rotate size
        setValue(Dimension.SPLASH_VIDEO_ROTATE_SMALL_VIDEO_WIDTH, 600);
        setValue(Dimension.SPLASH_VIDEO_ROTATE_SMALL_VIDEO_HEIGHT, 340);
        setValue(Dimension.SPLASH_VIDEO_ROTATE_SMALL_VIDEO_TOP_MARGIN, 300);
        setValue(Dimension.SPLASH_VIDEO_ROTATE_BIG_VIDEO_TOP_MARGIN, 430);
        setValue(Dimension.SPLASH_VIDEO_ROTATE_DONE_WIDTH, 80);
        setValue(Dimension.SPLASH_VIDEO_ROTATE_DONE_HEIGHT, 140);

        // Video SynchCard card/body height
        setValue(Dimension.MO_VIDEO_SYNCHCARD_CARD_HEIGHT, 170);
        setValue(Dimension.SO_VIDEO_SYNCHCARD_CARD_HEIGHT, 170);
        setValue(Dimension.FLIP_VIDEO_SYNCHCARD_CARD_HEIGHT, 170);
        setValue(Dimension.MO_VIDEO_SYNCHCARD_BODY_HEIGHT, 850);
        setValue(Dimension.SO_VIDEO_SYNCHCARD_BODY_HEIGHT, 850);
        setValue(Dimension.FLIP_VIDEO_SYNCHCARD_BODY_HEIGHT, 850);

        // Video CustomCard card/body height
        setValue(Dimension.MO_VIDEO_CUSTOMCARD_CARD_HEIGHT, 170);
        setValue(Dimension.SO_VIDEO_CUSTOMCARD_CARD_HEIGHT, 170);
        setValue(Dimension.FLIP_VIDEO_CUSTOMCARD_CARD_HEIGHT, 170);
        setValue(Dimension.MO_VIDEO_CUSTOMCARD_BODY_HEIGHT, 850);
        setValue(Dimension.SO_VIDEO_CUSTOMCARD_BODY_HEIGHT, 850);
        setValue(Dimension.FLIP_VIDEO_CUSTOMCARD_BODY_HEIGHT, 850);

        // Video AppCard body/card height
        setValue(Dimension.MO_VIDEO_APPCARD_BODY_HEIGHT, 850);
        setValue(Dimension.SO_VIDEO_APPCARD_BODY_HEIGHT, 850);
        setValue(Dimension.FLIP_VIDEO_APPCARD_BODY_HEIGHT, 850);
        setValue(Dimension.MO_VIDEO_APPCARD_CARD_HEIGHT, 170);
        setValue(Dimension.SO_VIDEO_APPCARD_CARD_HEIGHT, 170);
        setValue(Dimension.FLIP_VIDEO_APPCARD_CARD_HEIGHT, 170);

        // Banner size
        setValue(Dimension.BANNER_WIDTH, 720);      // 720 * 140
        setValue(Dimension.BANNER_HEIGHT, 140);
        setValue(Dimension.BANNER_VIDEO_MARGIN, 10);
        setValue(Dimension.BANNER_VIDEO_PADDING, 1);
        setValue(Dimension.BANNER_VIDEO_WIDTH, 212);
        setValue(Dimension.BANNER_VIDEO_HEIGHT, 118);

        // Video synchcard
        setValue(Dimension.EXPANDABLE_VIDEO_SYNCHCARD_HEIGHT, 103);

        // Appcard size
        setValue(Dimension.EXPANDABLE_APPCARD_CARD_HEIGHT, 164);
        setValue(Dimension.EXPANDABLE_APPCARD_TEXT_AREA_WIDTH, 393);
        setValue(Dimension.EXPANDABLE_APPCARD_APPNAME_TOP_MARGIN, 20);
        setValue(Dimension.EXPANDABLE_APPCARD_APPNAME_LEFT_MARGIN, 30);
        setValue(Dimension.EXPANDABLE_APPCARD_APPNAME_TEXT_SIZE, 28);
        setValue(Dimension.EXPANDABLE_APPCARD_APPDESC_TEXT_SIZE, 26);

        // Pull-down endcard
        setValue(Dimension.EXPANDABLE_PULL_DOWN_ENDCARD_HEIGHT, 100);

        // Brandcard size
        setValue(Dimension.EXPANDABLE_VBRANDCARD_WIDTH, 340);
        setValue(Dimension.EXPANDABLE_BRANDCARD_CARD_HEIGHT, 123);
        setValue(Dimension.EXPANDABLE_BRANDCARD_ICON_SIZE, 92);
        setValue(Dimension.EXPANDABLE_BRANDCARD_TEXT_WIDTH, 525);
        setValue(Dimension.EXPANDABLE_BRANDCARD_TEXT_SIZE, 28);
        setValue(Dimension.EXPANDABLE_BRANDCARD_ICON_LEFT_MARGIN, 20);
        setValue(Dimension.EXPANDABLE_BRANDCARD_TEXT_LEFT_MARGIN, 133);

        // audio splash wave metrics
        setValue(Dimension.SPLASH_AUDIO_WAVE_MARGIN_TOP, 10);
        setValue(Dimension.SPLASH_AUDIO_WAVE_MARGIN_LEFT, 15);
        setValue(Dimension.SPLASH_AUDIO_WAVE_HEIGHT, 40);
        setValue(Dimension.SPLASH_AUDIO_LONG_BAR_WIDTH, 15);
        setValue(Dimension.SPLASH_AUDIO_LONG_BAR_MIN_HEIGHT, 8);
        setValue(Dimension.SPLASH_AUDIO_LONG_BAR_MAX_HEIGHT, 32);
        setValue(Dimension.SPLASH_AUDIO_LONG_BAR_SHADOW_SIZE, 4);

        // audio stream wave metrics
        setValue(Dimension.STREAM_AUDIO_WAVE_MARGIN_TOP, 10);
        setValue(Dimension.STREAM_AUDIO_WAVE_MARGIN_LEFT, 10);
        setValue(Dimension.STREAM_AUDIO_WAVE_HEIGHT, 32);
        setValue(Dimension.STREAM_AUDIO_LONG_BAR_WIDTH, 12);
        setValue(Dimension.STREAM_AUDIO_LONG_BAR_MIN_HEIGHT, 6);
        setValue(Dimension.STREAM_AUDIO_LONG_BAR_MAX_HEIGHT, 24);
        setValue(Dimension.STREAM_AUDIO_LONG_BAR_SHADOW_SIZE, 4);
        setValue(Dimension.STREAM_AUDIO_LONG_BAR_INNER_MARGIN, 2);

        // audio content wave metrics
        setValue(Dimension.CONTENT_AUDIO_WAVE_MARGIN_TOP, 28);
        setValue(Dimension.CONTENT_AUDIO_WAVE_MARGIN_LEFT, 28);
        setValue(Dimension.CONTENT_AUDIO_WAVE_HEIGHT, 40);
        setValue(Dimension.CONTENT_AUDIO_LONG_BAR_WIDTH, 14);
        setValue(Dimension.CONTENT_AUDIO_LONG_BAR_MIN_HEIGHT, 8);
        setValue(Dimension.CONTENT_AUDIO_LONG_BAR_MAX_HEIGHT, 30);
        setValue(Dimension.CONTENT_AUDIO_LONG_BAR_SHADOW_SIZE, 5);

        // card marquee metrics
        setValue(Dimension.CARD_MARQUEE_MARGIN_TOP, 13);
        setValue(Dimension.CARD_MARQUEE_TEXT_SIZE, 26);
        setValue(Dimension.CARD_MARQUEE_TEXT_HEIGHT, 29);
        setValue(Dimension.CARD_MARQUEE_MARGIN_LEFT, 70);
        setValue(Dimension.CARD_MARQUEE_MARGIN_RIGHT, 95);

        // splash marquee metrics
        setValue(Dimension.SPLASH_MARQUEE_MARGIN_TOP, 15);
        setValue(Dimension.SPLASH_MARQUEE_TEXT_SIZE, 26);
        setValue(Dimension.SPLASH_MARQUEE_TEXT_HEIGHT, 29);
        setValue(Dimension.SPLASH_MARQUEE_MARGIN_LEFT, 80);
        setValue(Dimension.SPLASH_MARQUEE_MARGIN_RIGHT, 105);

        //marquee change position
        setValue(Dimension.MARQUEE_CHANGE_POSITION, 3);

        // audio splash tutorial
        setValue(Dimension.SPLASH_AUDIO_TUTORIAL_SIZE, 160);

        // web view metrics
        setValue(Dimension.WEB_VIEW_NAVGATION_BAR_HEIGHT, 98);
        setValue(Dimension.WEB_VIEW_CLOSE_BTN_SIZE, 98);
        setValue(Dimension.WEB_VIEW_TITLE_TEXT_SIZE, 28);
        setValue(Dimension.WEB_VIEW_TITLE_WIDTH, 580);
        setValue(Dimension.WEB_VIEW_TITLE_WIDTH2, 420);
        setValue(Dimension.WEB_VIEW_TITLE_MARGIN_TOP, 14);
        setValue(Dimension.WEB_VIEW_URL_TEXT_SIZE, 20);
        setValue(Dimension.WEB_VIEW_PROGRESS_HEIGHT, 10);
        setValue(Dimension.WEB_VIEW_TITLE_MARGIN_LEFT, 26);
        setValue(Dimension.WEB_VIEW_DIVISION_LINE_HEIGHT, 2);
        setValue(Dimension.WEB_VIEW_DIRECT_BTN_WIDTH, 90);
        setValue(Dimension.WEB_VIEW_DIRECT_BTN_HEIGHT, 98);


        //1.67
        if (ratio == AspectRatio.RATIO_167) {
            // MO
            setValue(Dimension.MO_TITLE_MARGIN_TOP, 30);
            setValue(Dimension.MO_PAGE_INDEX_HEIGHT, 102);
            setValue(Dimension.MO_BODY_SIDE_MARGIN, 30);

            // SO
            setValue(Dimension.SO_TITLE_MARGIN_TOP, 51);
            setValue(Dimension.SO_BODY_BOTTOM_MARGIN, 51);

            // flip mode
            setValue(Dimension.FLIP_VERTICAL_MARGIN, 18);

            setValue(Dimension.SPLASH_VIDEO_ROTATE_BIG_VIDEO_TOP_MARGIN, 400);
            setValue(Dimension.SPLASH_VIDEO_ROTATE_SMALL_VIDEO_TOP_MARGIN, 290);

            setValue(Dimension.MO_VIDEO_APPCARD_BODY_HEIGHT, 855);
            setValue(Dimension.SO_VIDEO_APPCARD_BODY_HEIGHT, 850);
            setValue(Dimension.FLIP_VIDEO_APPCARD_BODY_HEIGHT, 850);

            setValue(Dimension.MO_VIDEO_APPCARD_CARD_HEIGHT, 165);
            setValue(Dimension.SO_VIDEO_APPCARD_CARD_HEIGHT, 170);
            setValue(Dimension.FLIP_VIDEO_APPCARD_CARD_HEIGHT, 170);

            // Video SynchCard card/body height
            setValue(Dimension.MO_VIDEO_SYNCHCARD_CARD_HEIGHT, 165);
            setValue(Dimension.SO_VIDEO_SYNCHCARD_CARD_HEIGHT, 170);
            setValue(Dimension.FLIP_VIDEO_SYNCHCARD_CARD_HEIGHT, 170);
            setValue(Dimension.MO_VIDEO_SYNCHCARD_BODY_HEIGHT, 855);
            setValue(Dimension.SO_VIDEO_SYNCHCARD_BODY_HEIGHT, 850);
            setValue(Dimension.FLIP_VIDEO_SYNCHCARD_BODY_HEIGHT, 850);

            // Video CustomCard card/body height
            setValue(Dimension.MO_VIDEO_CUSTOMCARD_CARD_HEIGHT, 165);
            setValue(Dimension.SO_VIDEO_CUSTOMCARD_CARD_HEIGHT, 170);
            setValue(Dimension.FLIP_VIDEO_CUSTOMCARD_CARD_HEIGHT, 170);
            setValue(Dimension.MO_VIDEO_CUSTOMCARD_BODY_HEIGHT, 855);
            setValue(Dimension.SO_VIDEO_CUSTOMCARD_BODY_HEIGHT, 850);
            setValue(Dimension.FLIP_VIDEO_CUSTOMCARD_BODY_HEIGHT, 850);

            setValue(Dimension.CONTENT_AUDIO_WAVE_MARGIN_LEFT, 36);

            setValue(Dimension.EXPANDABLE_END_OF_CONTENT_VIDEO_COUNTDOWN_RIGHT_MARGIN, 23);
            setValue(Dimension.EXPANDABLE_END_OF_CONTENT_CONTENT_VERTICAL_MAGRIN, 18);
            setValue(Dimension.EXPANDABLE_END_OF_CONTENT_VIDEO_COUNTDOWN_TOP_MARGIN, 23);

            setValue(Dimension.MARQUEE_CHANGE_POSITION, 4);

        //1.6
        } else if (ratio == AspectRatio.RATIO_16) {
            // MO
            setValue(Dimension.MO_TITLE_MARGIN_TOP, 50);
            // A zero title height takes nothing away from MO_BODY_HEIGHT in computeDerived, and
            // scaling keeps it at 0.
            setValue(Dimension.MO_TITLE_HEIGHT, 0);
            setValue(Dimension.MO_PAGE_INDEX_HEIGHT, 112);
            setValue(Dimension.MO_BODY_SIDE_MARGIN, 30);

            // SO
            setValue(Dimension.SO_TITLE_MARGIN_TOP, 26);
            setValue(Dimension.SO_BODY_BOTTOM_MARGIN, 26);

            // flip mode
            setValue(Dimension.FLIP_VERTICAL_MARGIN, 12);
            setValue(Dimension.FLIP_SIDE_MARGIN, 43);
            setValue(Dimension.FLIP_BODY_WIDTH, 634);
            setValue(Dimension.FLIP_BODY_HEIGHT, 950);

            setValue(Dimension.SPLASH_VIDEO_ROTATE_BIG_VIDEO_TOP_MARGIN, 340);
            setValue(Dimension.SPLASH_VIDEO_ROTATE_SMALL_VIDEO_TOP_MARGIN, 290);

            setValue(Dimension.FLIP_VIDEO_SYNCHCARD_BODY_HEIGHT, 792);

            // MO and SO body heights in this branch are replaced in computeDerived, so only the
            // FLIP heights here reach callers.
            setValue(Dimension.MO_VIDEO_APPCARD_BODY_HEIGHT, 785);
            setValue(Dimension.SO_VIDEO_APPCARD_BODY_HEIGHT, 780);
            setValue(Dimension.FLIP_VIDEO_APPCARD_BODY_HEIGHT, 792);

            setValue(Dimension.MO_VIDEO_APPCARD_CARD_HEIGHT, 165);
            setValue(Dimension.SO_VIDEO_APPCARD_CARD_HEIGHT, 170);
            setValue(Dimension.FLIP_VIDEO_APPCARD_CARD_HEIGHT, 158);

            setValue(Dimension.MO_VIDEO_SYNCHCARD_BODY_HEIGHT, 785);
            setValue(Dimension.SO_VIDEO_SYNCHCARD_BODY_HEIGHT, 580);
            setValue(Dimension.FLIP_VIDEO_SYNCHCARD_BODY_HEIGHT, 792);

            setValue(Dimension.MO_VIDEO_SYNCHCARD_CARD_HEIGHT, 165);
            setValue(Dimension.SO_VIDEO_SYNCHCARD_CARD_HEIGHT, 170);
            setValue(Dimension.FLIP_VIDEO_SYNCHCARD_CARD_HEIGHT, 158);

            setValue(Dimension.MO_VIDEO_CUSTOMCARD_BODY_HEIGHT, 785);
            setValue(Dimension.SO_VIDEO_CUSTOMCARD_BODY_HEIGHT, 580);
            setValue(Dimension.FLIP_VIDEO_CUSTOMCARD_BODY_HEIGHT, 792);

            setValue(Dimension.MO_VIDEO_CUSTOMCARD_CARD_HEIGHT, 165);
            setValue(Dimension.SO_VIDEO_CUSTOMCARD_CARD_HEIGHT, 170);
            setValue(Dimension.FLIP_VIDEO_CUSTOMCARD_CARD_HEIGHT, 158);

            setValue(Dimension.EXPANDABLE_END_OF_CONTENT_CONTENT_VERTICAL_MAGRIN, 16);
            setValue(Dimension.EXPANDABLE_END_OF_CONTENT_VIDEO_COUNTDOWN_TOP_MARGIN, 19);
            setValue(Dimension.EXPANDABLE_END_OF_CONTENT_VIDEO_COUNTDOWN_RIGHT_MARGIN, 22);

            setValue(Dimension.MARQUEE_CHANGE_POSITION, 3);

        } else if (ratio == AspectRatio.RATIO_15) {
            // MO
            setValue(Dimension.MO_TITLE_MARGIN_TOP, 20);
            // As in the 1.6 bucket, a zero title height lets the MO body take the full space
            // between the top margin and the page index.
            setValue(Dimension.MO_TITLE_HEIGHT, 0);
            setValue(Dimension.MO_PAGE_INDEX_HEIGHT, 100);
            setValue(Dimension.MO_BODY_SIDE_MARGIN, 40);

            // SO
            setValue(Dimension.SO_TITLE_HEIGHT, 74);
            setValue(Dimension.SO_CLOSE_BUTTON_SIZE, 74);
            setValue(Dimension.SO_TITLE_MARGIN_TOP, 30);
            setValue(Dimension.SO_BODY_BOTTOM_MARGIN, 30);
            setValue(Dimension.SO_BODY_SIDE_MARGIN, 45);

            // flip mode
            setValue(Dimension.FLIP_VERTICAL_MARGIN, 17);
            setValue(Dimension.FLIP_SIDE_MARGIN, 60);
            setValue(Dimension.FLIP_BODY_WIDTH, 600);
            setValue(Dimension.FLIP_BODY_HEIGHT, 900);

            setValue(Dimension.SPLASH_VIDEO_ROTATE_BIG_VIDEO_TOP_MARGIN, 302);
            setValue(Dimension.SPLASH_VIDEO_ROTATE_SMALL_VIDEO_TOP_MARGIN, 282);

            setValue(Dimension.MO_VIDEO_SYNCHCARD_CARD_HEIGHT, 160);
            setValue(Dimension.SO_VIDEO_SYNCHCARD_CARD_HEIGHT, 158);
            setValue(Dimension.FLIP_VIDEO_SYNCHCARD_CARD_HEIGHT, 150);

            setValue(Dimension.MO_VIDEO_SYNCHCARD_BODY_HEIGHT, 740);
            setValue(Dimension.SO_VIDEO_SYNCHCARD_BODY_HEIGHT, 742);
            setValue(Dimension.FLIP_VIDEO_SYNCHCARD_BODY_HEIGHT, 750);

            setValue(Dimension.MO_VIDEO_CUSTOMCARD_CARD_HEIGHT, 160);
            setValue(Dimension.SO_VIDEO_CUSTOMCARD_CARD_HEIGHT, 158);
            setValue(Dimension.FLIP_VIDEO_CUSTOMCARD_CARD_HEIGHT, 150);

            setValue(Dimension.MO_VIDEO_CUSTOMCARD_BODY_HEIGHT, 740);
            setValue(Dimension.SO_VIDEO_CUSTOMCARD_BODY_HEIGHT, 742);
            setValue(Dimension.FLIP_VIDEO_CUSTOMCARD_BODY_HEIGHT, 750);

            setValue(Dimension.MO_VIDEO_APPCARD_CARD_HEIGHT, 160);
            setValue(Dimension.SO_VIDEO_APPCARD_CARD_HEIGHT, 158);
            setValue(Dimension.FLIP_VIDEO_APPCARD_CARD_HEIGHT, 150);

            setValue(Dimension.MO_VIDEO_APPCARD_BODY_HEIGHT, 740);
            setValue(Dimension.SO_VIDEO_APPCARD_BODY_HEIGHT, 742);
            setValue(Dimension.FLIP_VIDEO_APPCARD_BODY_HEIGHT, 750);

            setValue(Dimension.EXPANDABLE_END_OF_CONTENT_CONTENT_VERTICAL_MAGRIN, 13);
            setValue(Dimension.EXPANDABLE_END_OF_CONTENT_VIDEO_COUNTDOWN_TOP_MARGIN, 16);
            setValue(Dimension.EXPANDABLE_END_OF_CONTENT_VIDEO_COUNTDOWN_RIGHT_MARGIN, 18);

            setValue(Dimension.CONTENT_AUDIO_WAVE_MARGIN_LEFT, 38);
            setValue(Dimension.CONTENT_AUDIO_WAVE_MARGIN_TOP, 33);

            setValue(Dimension.MARQUEE_CHANGE_POSITION, 2);
        }
    }

    /**
     * Runs once per configure, after loadBaseDimensions. Each listed key is scaled exactly once,
     * layout sizes through applyScale and text sizes through applyTextScale. The derived sizes are
     * computed at the end, from values that are already scaled. Moving a derived step above the
     * scaling, or scaling a key twice, would change the results.
     */
    private void computeDerived() {
        // The real portrait pixel size is stored directly, not scaled, because scale itself is
        // this width divided by 720.
        setValue(Dimension.SCREEN_WIDTH, this.width);
        setValue(Dimension.SCREEN_HEIGHT, this.height);

        applyScale(Dimension.MO_TITLE_MARGIN_TOP);
        applyScale(Dimension.MO_TITLE_HEIGHT);
        applyScale(Dimension.MO_CLOSE_BUTTON_SIZE);
        applyScale(Dimension.MO_BODY_SIDE_MARGIN);
        applyScale(Dimension.MO_PAGE_INDEX_HEIGHT);
        applyScale(Dimension.MO_PAGE_INDEX_ICON_SIZE);
        applyScale(Dimension.MO_PAGE_INDEX_ICON_MARGIN);

        applyScale(Dimension.SO_TITLE_MARGIN_TOP);
        applyScale(Dimension.SO_TITLE_HEIGHT);
        applyScale(Dimension.SO_CLOSE_BUTTON_SIZE);
        applyScale(Dimension.SO_BODY_SIDE_MARGIN);
        applyScale(Dimension.SO_BODY_BOTTOM_MARGIN);

        applyScale(Dimension.SPLASH_VIDEO_COUNTDOWN_TOP_MARGIN);
        applyScale(Dimension.SPLASH_VIDEO_COUNTDOWN_RIGHT_MARGIN);
        applyTextScale(Dimension.SPLASH_VIDEO_COUNTDOWN_TEXT_SIZE);
        applyScale(Dimension.SPLASH_VIDEO_COUNTDOWN_TEXT_WIDTH);

        applyScale(Dimension.EXPANDABLE_VIDEO_COUNTDOWN_TOP_MARGIN);
        applyScale(Dimension.EXPANDABLE_VIDEO_COUNTDOWN_RIGHT_MARGIN);
        applyTextScale(Dimension.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_SIZE);
        applyScale(Dimension.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_WIDTH);

        // Scaling can floor a 1 pixel reference number to 0 on screens narrower than 720 pixels;
        // for example, 1 at scale 0.75 gives 0. The same applies to the 1 and 2 pixel numbers for
        // banner padding and the web view division line.
        applyScale(Dimension.EXPANDABLE_CONTENT_BORDER_WIDTH);
        applyScale(Dimension.EXPANDABLE_BODY_WIDTH);
        applyScale(Dimension.EXPANDABLE_CONTENT_BORDER_SIZE);
        applyScale(Dimension.EXPANDABLE_CONTENT_MIDDLE_BORDER_SIZE);
        // The scaled padding stored here is replaced at the end of this method by a value derived
        // from the screen and body widths.
        applyScale(Dimension.EXPANDABLE_END_OF_CONTENT_PADDING_LEFT_RIGHT);
        applyScale(Dimension.EXPANDABLE_END_OF_CONTENT_PADDING_TOP_BOTTOM);
        applyScale(Dimension.EXPANDABLE_END_OF_CONTENT_BORDER_SIZE);
        applyScale(Dimension.EXPANDABLE_END_OF_CONTENT_CONTENT_VERTICAL_MAGRIN);

        applyScale(Dimension.EXPANDABLE_CONTENT_TOP_BOTTOM_PADDING);
        // Also replaced at the end of this method by a formula based on the screen width, body
        // width and border size.
        applyScale(Dimension.EXPANDABLE_CONTENT_LEFT_RIGHT_PADDING);

        applyScale(Dimension.EXPANDABLE_AUDIO_CONTROL_WIDTH);
        applyScale(Dimension.EXPANDABLE_AUDIO_CONTROL_HEIGHT);
        applyScale(Dimension.SPLASH_AUDIO_CONTROL_WIDTH);
        applyScale(Dimension.SPLASH_AUDIO_CONTROL_HEIGHT);

        applyScale(Dimension.SPLASH_REPLAY_MARGIN_TOP);
        applyScale(Dimension.SPLASH_REPLAY_SIZE);

        applyScale(Dimension.EXPANDABLE_VIDEO_SYNCHCARD_HEIGHT);

        applyScale(Dimension.BANNER_WIDTH);
        applyScale(Dimension.BANNER_HEIGHT);
        applyScale(Dimension.BANNER_VIDEO_MARGIN);
        applyScale(Dimension.BANNER_VIDEO_PADDING);
        applyScale(Dimension.BANNER_VIDEO_WIDTH);
        applyScale(Dimension.BANNER_VIDEO_HEIGHT);


        // The MO and SO body heights scaled here are overwritten below by the subtraction
        // formulas; only the three FLIP body heights keep these scaled numbers.
        applyScale(Dimension.MO_VIDEO_SYNCHCARD_BODY_HEIGHT);
        applyScale(Dimension.SO_VIDEO_SYNCHCARD_BODY_HEIGHT);
        applyScale(Dimension.FLIP_VIDEO_SYNCHCARD_BODY_HEIGHT);

        applyScale(Dimension.MO_VIDEO_SYNCHCARD_CARD_HEIGHT);
        applyScale(Dimension.SO_VIDEO_SYNCHCARD_CARD_HEIGHT);
        applyScale(Dimension.FLIP_VIDEO_SYNCHCARD_CARD_HEIGHT);

        applyScale(Dimension.MO_VIDEO_CUSTOMCARD_BODY_HEIGHT);
        applyScale(Dimension.SO_VIDEO_CUSTOMCARD_BODY_HEIGHT);
        applyScale(Dimension.FLIP_VIDEO_CUSTOMCARD_BODY_HEIGHT);

        applyScale(Dimension.MO_VIDEO_CUSTOMCARD_CARD_HEIGHT);
        applyScale(Dimension.SO_VIDEO_CUSTOMCARD_CARD_HEIGHT);
        applyScale(Dimension.FLIP_VIDEO_CUSTOMCARD_CARD_HEIGHT);

        applyScale(Dimension.MO_VIDEO_APPCARD_BODY_HEIGHT);
        applyScale(Dimension.SO_VIDEO_APPCARD_BODY_HEIGHT);
        applyScale(Dimension.FLIP_VIDEO_APPCARD_BODY_HEIGHT);

        applyScale(Dimension.MO_VIDEO_APPCARD_CARD_HEIGHT);
        applyScale(Dimension.SO_VIDEO_APPCARD_CARD_HEIGHT);
        applyScale(Dimension.FLIP_VIDEO_APPCARD_CARD_HEIGHT);

        applyScale(Dimension.EXPANDABLE_APPCARD_CARD_HEIGHT);
        applyScale(Dimension.EXPANDABLE_APPCARD_TEXT_AREA_WIDTH);
        applyScale(Dimension.EXPANDABLE_APPCARD_APPNAME_TOP_MARGIN);
        applyScale(Dimension.EXPANDABLE_APPCARD_APPNAME_LEFT_MARGIN);
        applyTextScale(Dimension.EXPANDABLE_APPCARD_APPNAME_TEXT_SIZE);
        applyTextScale(Dimension.EXPANDABLE_APPCARD_APPDESC_TEXT_SIZE);

        applyScale(Dimension.EXPANDABLE_PULL_DOWN_ENDCARD_HEIGHT);

        applyScale(Dimension.SPLASH_APPCARD_TEXT_AREA_WIDTH);
        applyScale(Dimension.SPLASH_APPCARD_APPNAME_TOP_MARGIN);
        applyScale(Dimension.SPLASH_APPCARD_APPNAME_LEFT_MARGIN);
        applyTextScale(Dimension.SPLASH_APPCARD_APPNAME_TEXT_SIZE);
        applyTextScale(Dimension.SPLASH_APPCARD_APPDESC_TEXT_SIZE);

        applyScale(Dimension.EXPANDABLE_BRANDCARD_CARD_HEIGHT);
        applyScale(Dimension.EXPANDABLE_BRANDCARD_ICON_SIZE);
        applyScale(Dimension.EXPANDABLE_BRANDCARD_TEXT_WIDTH);
        applyScale(Dimension.EXPANDABLE_BRANDCARD_ICON_LEFT_MARGIN);
        applyScale(Dimension.EXPANDABLE_BRANDCARD_TEXT_LEFT_MARGIN);
        applyTextScale(Dimension.EXPANDABLE_BRANDCARD_TEXT_SIZE);
        applyScale(Dimension.EXPANDABLE_VBRANDCARD_WIDTH);

        applyScale(Dimension.SPLASH_VIDEO_ROTATE_SMALL_VIDEO_WIDTH);
        applyScale(Dimension.SPLASH_VIDEO_ROTATE_SMALL_VIDEO_HEIGHT);
        applyScale(Dimension.SPLASH_VIDEO_ROTATE_SMALL_VIDEO_TOP_MARGIN);
        applyScale(Dimension.SPLASH_VIDEO_ROTATE_BIG_VIDEO_TOP_MARGIN);
        applyScale(Dimension.SPLASH_VIDEO_ROTATE_DONE_WIDTH);
        applyScale(Dimension.SPLASH_VIDEO_ROTATE_DONE_HEIGHT);

        applyScale(Dimension.FLIP_VERTICAL_MARGIN);
        applyScale(Dimension.FLIP_SIDE_MARGIN);
        applyScale(Dimension.FLIP_BODY_WIDTH);
        applyScale(Dimension.FLIP_BODY_HEIGHT);

        applyScale(Dimension.SPLASH_AUDIO_WAVE_MARGIN_TOP);
        applyScale(Dimension.SPLASH_AUDIO_WAVE_MARGIN_LEFT);
        applyScale(Dimension.SPLASH_AUDIO_WAVE_HEIGHT);
        applyScale(Dimension.SPLASH_AUDIO_LONG_BAR_WIDTH);
        applyScale(Dimension.SPLASH_AUDIO_LONG_BAR_MIN_HEIGHT);
        applyScale(Dimension.SPLASH_AUDIO_LONG_BAR_MAX_HEIGHT);
        applyScale(Dimension.SPLASH_AUDIO_LONG_BAR_SHADOW_SIZE);

        applyScale(Dimension.STREAM_AUDIO_WAVE_MARGIN_TOP);
        applyScale(Dimension.STREAM_AUDIO_WAVE_MARGIN_LEFT);
        applyScale(Dimension.STREAM_AUDIO_WAVE_HEIGHT);
        applyScale(Dimension.STREAM_AUDIO_LONG_BAR_WIDTH);
        applyScale(Dimension.STREAM_AUDIO_LONG_BAR_MIN_HEIGHT);
        applyScale(Dimension.STREAM_AUDIO_LONG_BAR_MAX_HEIGHT);
        applyScale(Dimension.STREAM_AUDIO_LONG_BAR_SHADOW_SIZE);
        applyScale(Dimension.STREAM_AUDIO_LONG_BAR_INNER_MARGIN);

        applyScale(Dimension.CONTENT_AUDIO_WAVE_MARGIN_TOP);
        applyScale(Dimension.CONTENT_AUDIO_WAVE_MARGIN_LEFT);
        applyScale(Dimension.CONTENT_AUDIO_WAVE_HEIGHT);
        applyScale(Dimension.CONTENT_AUDIO_LONG_BAR_WIDTH);
        applyScale(Dimension.CONTENT_AUDIO_LONG_BAR_MIN_HEIGHT);
        applyScale(Dimension.CONTENT_AUDIO_LONG_BAR_MAX_HEIGHT);
        applyScale(Dimension.CONTENT_AUDIO_LONG_BAR_SHADOW_SIZE);

        applyScale(Dimension.CARD_MARQUEE_MARGIN_TOP);
        applyTextScale(Dimension.CARD_MARQUEE_TEXT_SIZE);
        applyScale(Dimension.CARD_MARQUEE_TEXT_HEIGHT);
        applyScale(Dimension.CARD_MARQUEE_MARGIN_LEFT);
        applyScale(Dimension.CARD_MARQUEE_MARGIN_RIGHT);

        applyScale(Dimension.SPLASH_MARQUEE_MARGIN_TOP);
        applyTextScale(Dimension.SPLASH_MARQUEE_TEXT_SIZE);
        applyScale(Dimension.SPLASH_MARQUEE_TEXT_HEIGHT);
        applyScale(Dimension.SPLASH_MARQUEE_MARGIN_LEFT);
        applyScale(Dimension.SPLASH_MARQUEE_MARGIN_RIGHT);

        // Although it is a count, this key is scaled like a pixel size, so its value grows and
        // shrinks with screen width.
        applyScale(Dimension.MARQUEE_CHANGE_POSITION);

        applyScale(Dimension.SPLASH_AUDIO_TUTORIAL_SIZE);

        applyScale(Dimension.WEB_VIEW_NAVGATION_BAR_HEIGHT);
        applyScale(Dimension.WEB_VIEW_CLOSE_BTN_SIZE);
        applyTextScale(Dimension.WEB_VIEW_TITLE_TEXT_SIZE);
        applyScale(Dimension.WEB_VIEW_TITLE_WIDTH);
        applyScale(Dimension.WEB_VIEW_TITLE_WIDTH2);
        applyScale(Dimension.WEB_VIEW_TITLE_MARGIN_TOP);
        applyTextScale(Dimension.WEB_VIEW_URL_TEXT_SIZE);
        applyScale(Dimension.WEB_VIEW_PROGRESS_HEIGHT);
        applyScale(Dimension.WEB_VIEW_TITLE_MARGIN_LEFT);
        applyScale(Dimension.WEB_VIEW_DIVISION_LINE_HEIGHT);
        applyScale(Dimension.WEB_VIEW_DIRECT_BTN_WIDTH);
        applyScale(Dimension.WEB_VIEW_DIRECT_BTN_HEIGHT);

        // Screen height minus the scaled title margin, title height and page index height. For
        // example, with a 1080 by 1920 screen, scale 1.5 and bucket 1.78: 1920 − 75 − 120 − 195 =
        // 1530.
        int value = getValue(Dimension.SCREEN_HEIGHT)
                    - getValue(Dimension.MO_TITLE_MARGIN_TOP)
                    - getValue(Dimension.MO_TITLE_HEIGHT)
                    - getValue(Dimension.MO_PAGE_INDEX_HEIGHT);
        setValue(Dimension.MO_BODY_HEIGHT, value);

        // Same pattern for SO, with the bottom margin in place of the page index. For 1080 by
        // 1920: 1920 − 135 − 120 − 135 = 1530.
        value = getValue(Dimension.SCREEN_HEIGHT)
                - getValue(Dimension.SO_TITLE_MARGIN_TOP)
                - getValue(Dimension.SO_TITLE_HEIGHT)
                - getValue(Dimension.SO_BODY_BOTTOM_MARGIN);
        setValue(Dimension.SO_BODY_HEIGHT, value);

        // Screen width minus the scaled side margin on both sides. For 1080 pixels: 1080 − 2 × 30
        // = 1020.
        value = getValue(Dimension.SCREEN_WIDTH)
                - 2 * getValue(Dimension.MO_BODY_SIDE_MARGIN);
        setValue(Dimension.MO_BODY_WIDTH, value);

        // SO uses its own side margin, which differs from MO only in the 1.5 bucket (45 against 40
        // before scaling).
        value = getValue(Dimension.SCREEN_WIDTH)
                - 2 * getValue(Dimension.SO_BODY_SIDE_MARGIN);
        setValue(Dimension.SO_BODY_WIDTH, value);

        // Needs MO_BODY_HEIGHT from above and the scaled card height. For 1080 by 1920: 1530 − 255
        // = 1275. This overwrites the number set in loadBaseDimensions.
        value = getValue(Dimension.MO_BODY_HEIGHT)
                - getValue(Dimension.MO_VIDEO_APPCARD_CARD_HEIGHT);
        setValue(Dimension.MO_VIDEO_APPCARD_BODY_HEIGHT, value);

        // Same subtraction for SO. For 1080 by 1920: 1530 − 255 = 1275.
        value = getValue(Dimension.SO_BODY_HEIGHT)
                - getValue(Dimension.SO_VIDEO_APPCARD_CARD_HEIGHT);
        setValue(Dimension.SO_VIDEO_APPCARD_BODY_HEIGHT, value);

        // The synch card and custom card body heights repeat the app card subtraction with their
        // own card heights.
        value = getValue(Dimension.MO_BODY_HEIGHT)
                - getValue(Dimension.MO_VIDEO_SYNCHCARD_CARD_HEIGHT);
        setValue(Dimension.MO_VIDEO_SYNCHCARD_BODY_HEIGHT, value);

        value = getValue(Dimension.SO_BODY_HEIGHT)
                - getValue(Dimension.SO_VIDEO_SYNCHCARD_CARD_HEIGHT);
        setValue(Dimension.SO_VIDEO_SYNCHCARD_BODY_HEIGHT, value);

        value = getValue(Dimension.MO_BODY_HEIGHT)
                - getValue(Dimension.MO_VIDEO_CUSTOMCARD_CARD_HEIGHT);
        setValue(Dimension.MO_VIDEO_CUSTOMCARD_BODY_HEIGHT, value);

        value = getValue(Dimension.SO_BODY_HEIGHT)
                - getValue(Dimension.SO_VIDEO_CUSTOMCARD_CARD_HEIGHT);
        setValue(Dimension.SO_VIDEO_CUSTOMCARD_BODY_HEIGHT, value);

        // Half the space left beside the expandable body, less the scaled vertical margin; integer
        // division drops any odd pixel. For 1080 pixels at bucket 1.78: (1080 − 1020) / 2 − 30 =
        // 0. At 720 pixels in the 1.67 bucket: (720 − 680) / 2 − 18 = 2.
        value = (getValue(Dimension.SCREEN_WIDTH) - getValue(Dimension.EXPANDABLE_BODY_WIDTH)) / 2;
        value -= getValue(Dimension.EXPANDABLE_END_OF_CONTENT_CONTENT_VERTICAL_MAGRIN);
        setValue(Dimension.EXPANDABLE_END_OF_CONTENT_PADDING_LEFT_RIGHT, value);

        // Half the space left beside the body and its two borders. For 1080 pixels: the border 3 ×
        // 1.5 = 4.5 floors to 4, so (1080 − 1020 − 8) / 2 = 26.
        value = (getValue(Dimension.SCREEN_WIDTH)
                - getValue(Dimension.EXPANDABLE_BODY_WIDTH)
                - 2 * getValue(Dimension.EXPANDABLE_CONTENT_BORDER_SIZE)) / 2;
        setValue(Dimension.EXPANDABLE_CONTENT_LEFT_RIGHT_PADDING, value);
    }

    /**
     * Can be called again with new metrics; the whole table is rebuilt from the reference numbers,
     * so results do not compound. Steps run in order: store size, normalise to portrait, compute
     * scale, read the tablet flag, choose the bucket, load the reference numbers, scale and
     * derive. If the shorter side is 0, the ratio is infinite or NaN. The BigDecimal constructor
     * then throws NumberFormatException before any value is written.
     */
    public void configure(float density, int width, int height) {

        this.density = density;

        this.width = width;
        this.height = height;

        // always keep portrait orientation: width is the shorter side
        if (width > height) {
            this.width = height;
            this.height = width;
        }

        // Floating-point division, so widths that are not multiples of 720 give fractional scales,
        // for example 800 / 720 ≈ 1.111.
        this.scale = this.width / 720.0;

        tablet = DeviceUtils.isTablet();

        // The ratio is rounded half-up to two decimals before bucketing. For example, 1920/1080 =
        // 1.777… becomes 1.78 (RATIO_178), 1024/600 = 1.706… becomes 1.71 (RATIO_167), 2560/1600
        // becomes 1.60 (RATIO_16), and 960/640 becomes 1.50 (RATIO_15).
        double value = (double) this.height / (double) this.width;
        BigDecimal ratio = new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP);
        double doubleValue = ratio.doubleValue();

        // The float casts make each threshold slightly lower than the double 1.78 or 1.67. A ratio
        // that rounds to exactly 1.78 or 1.67 therefore still falls into that bucket.
        if (doubleValue >= (float) 1.78) {
            this.ratio = AspectRatio.RATIO_178;
        } else if (doubleValue >= (float) 1.67) {
            this.ratio = AspectRatio.RATIO_167;
        } else if (doubleValue >= 1.60) {
            this.ratio = AspectRatio.RATIO_16;
        } else {
            this.ratio = AspectRatio.RATIO_15;
        }

        // ratio must be assigned before this call, because loadBaseDimensions picks its override
        // branch from it. computeDerived must follow, because it scales what loadBaseDimensions
        // wrote.
        loadBaseDimensions();
        computeDerived();
    }

    public AspectRatio getRatio() {
        return ratio;
    }

    /**
     * Returns the shorter screen side after portrait normalisation, not the raw width that was
     * passed in.
     */
    public int getWidth() {
        return this.width;
    }
}
