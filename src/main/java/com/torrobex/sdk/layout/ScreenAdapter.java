/*
 * Holds one process-wide table of pixel and text sizes for ad layout parts, computed from the
 * display of the first Activity passed to getInstance. updateScreen turns the display metrics to
 * portrait, sets a scale from screen width against a 720-pixel design width, and picks an
 * aspect-ratio bucket from the rounded height-to-width ratio. loadBaseSizes then writes that
 * bucket's design values into an int array indexed by LayoutKey ordinal. applyScaling rewrites
 * each entry in place, scaling dimensions by width and text sizes by density. Callers read the
 * finished values through getSize and getAspectRatio.
 */
package com.torrobex.sdk.layout;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.torrobex.sdk.util.DeviceUtils;

import java.math.BigDecimal;

/**
 * Utility class to handle adaptation scaling
 */
public class ScreenAdapter {
    /**
     * Buckets of portrait height-to-width ratio chosen in updateScreen. RATIO_178 takes rounded
     * ratios of 1.78 and up, and RATIO_15 takes everything below 1.6, including ratios under 1.5.
     */
    public static enum AspectRatio {
        RATIO_178,
        RATIO_167,
        RATIO_16,
        RATIO_15;
    }

    /**
     * Each constant's ordinal is its index into sizes. A constant added here but left out of
     * loadBaseSizes reads as 0. One left out of applyScaling is returned unscaled.
     */
    public enum LayoutKey {
        CONTENT_WIDTH,
        CONTENT_HEIGHT,
        IMAGE_GENERAL_HEIGHT,
        GENERAL_CLOSE_SIZE,
        GENERAL_COUNTDOWN_SIDE_MARGIN,
        GENERAL_COUNTDOWN_TEXT_SIZE,
        GENERAL_COUNTDOWN_TEXT_WIDTH,
        SPLASH2_ROTATE_COUNTDOWN_TEXT_HEIGHT,
        GENERAL_AUDIO_SIDE_MARGIN,
        GENERAL_AUDIO_WAVE_HEIGHT,
        GENERAL_AUDIO_MIN_HEIGHT,
        GENERAL_AUDIO_MAX_HEIGHT,
        GENERAL_AUDIO_SHDOW_SIZE,
        GENERAL_AUDIO_LONG_BAR_WIDTH,
        GENERAL_ENGAGE_WIDTH,
        GENERAL_ENGAGE_HEIGHT,
        GENERAL_AUDIO_TUTORIAL_SIZE,
        APPINSTALL_IMAGE_HEIGHT,
        APPINSTALL_IMAGE_MASK_HEIGHT,
        APPINSTALL_IMAGE_INSTALL_HEIGHT,
        APPINSTALL_IMAGE_INFO_AREA_HEIGHT,
        APPINSTALL_IMAGE_APP_ICON_WIDTH,
        APPINSTALL_IMAGE_APP_ICON_HEIGHT,
        APPINSTALL_IMAGE_APP_ICON_SIDE_MARGIN,
        APPINSTALL_IMAGE_APP_INFO_TEXT_MARGIN,
        APPINSTALL_IMAGE_APP_COMMENT_TITLE_TEXT_SIZE,
        APPINSTALL_IMAGE_APP_INFO_TEXT_WIDTH,
        APPINSTALL_IMAGE_APP_DESC_TEXT_SIZE,
        APPINSTALL_IMAGE_APP_NAME_TEXT_SIZE,
        ROTATE_VIDEO_WIDTH,
        ROTATE_VIDEO_HEIGHT,
        ROTATE_VIDEO_MARGIN_TOP,
        ROTATE_VIDEO_BORDER_WIDTH,
        ROTATE_VIDEO_BORDER_HEIGHT,
        ROTATE_VIDEO_BORDER_MARGIN_TOP,
        ROTATE_AUDIO_TUTORIAL_SIZE,
        ROTATE_AUDIO_TUTORIAL_TOP_MARGIN,
        SPLASH_MARQUEE_MARGIN_TOP,
        SPLASH_MARQUEE_TEXT_SIZE,
        SPLASH_MARQUEE_TEXT_HEIGHT,
        SPLASH_MARQUEE_MARGIN_LEFT,
        SPLASH_MARQUEE_MARGIN_RIGHT,
        MARQUEE_CHANGE_POSITION,
        MARQUEE_CHANGE_POSITION_ROTATE
    }

    /**
     * Bucket in effect until updateScreen runs. It is also the bucket that uses the unbranched
     * base values in loadBaseSizes.
     */
    private static final AspectRatio DEFAULT_RATIO = AspectRatio.RATIO_178;

    /**
     * Private so that instances come only from getInstance. The fields get placeholder values for
     * a 720x1280 screen at density 1, and every slot of sizes stays 0 until updateScreen fills it.
     */
    private ScreenAdapter() {
        aspectRatio = DEFAULT_RATIO;
        density = 1.0F;
        screenWidth = 720;
        screenHeight = 1280;
        scale = 1;
        sizes = null;
        fixedSizes = false;
        // One slot per LayoutKey constant, so every ordinal falls inside the array.
        sizes = new int[LayoutKey.values().length];
    }

    /**
     * Creates the singleton lazily under the class lock and measures the given Activity's display
     * only on that first call. Later calls return the same object and ignore their argument, so a
     * changed display has to be pushed in through updateScreen.
     */
    public synchronized static ScreenAdapter getInstance(Activity activity) {
        if (instance == null) {
            instance = new ScreenAdapter();
            DisplayMetrics dm = new DisplayMetrics();
            // Fills dm with the default display's density and pixel size. A landscape reading is
            // acceptable here because updateScreen swaps the sides.
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            instance.updateScreen(dm.density, dm.widthPixels, dm.heightPixels);
        }
        return instance;
    }

    /**
     * Bucket picked by the latest updateScreen; loadBaseSizes reads it to choose which value set
     * to write.
     */
    private AspectRatio aspectRatio;
    /**
     * Density exactly as handed to updateScreen. Only scaleTextSize uses it.
     */
    private float density;
    /**
     * After updateScreen, screenWidth holds the shorter display side and screenHeight the longer.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Short side divided by 720. For example, 1080 pixels gives 1.5, 800 gives about 1.111, and
     * 320 gives about 0.444.
     */
    private double scale;
    private int[] sizes;
    /**
     * Result of DeviceUtils.isFixedTextSize at the last updateScreen. When true, text sizes ignore
     * both density and scale.
     */
    private boolean fixedSizes;
    private static ScreenAdapter instance = null;

    /**
     * Writes unscaled design values into sizes. It first writes the set used for ratios of 1.78
     * and above, then, for each of the three shorter buckets, a smaller set that overwrites those
     * keys. Every run rewrites the slots from constants, so it must come before applyScaling, and
     * repeated updateScreen calls do not compound the scaling.
     */
    private void loadBaseSizes() {
        setSize(LayoutKey.CONTENT_WIDTH, 680);
        setSize(LayoutKey.CONTENT_HEIGHT, 1220);

        setSize(LayoutKey.IMAGE_GENERAL_HEIGHT, 1220);

        setSize(LayoutKey.GENERAL_CLOSE_SIZE, 100);
        setSize(LayoutKey.GENERAL_ENGAGE_WIDTH, 680);
        setSize(LayoutKey.GENERAL_ENGAGE_HEIGHT, 120);

        setSize(LayoutKey.GENERAL_COUNTDOWN_SIDE_MARGIN, 20);
        setSize(LayoutKey.GENERAL_COUNTDOWN_TEXT_SIZE, 28);
        setSize(LayoutKey.GENERAL_COUNTDOWN_TEXT_WIDTH, 88);
        setSize(LayoutKey.SPLASH2_ROTATE_COUNTDOWN_TEXT_HEIGHT, 44);

        setSize(LayoutKey.GENERAL_AUDIO_SIDE_MARGIN, 15);
        setSize(LayoutKey.GENERAL_AUDIO_WAVE_HEIGHT, 38);
        setSize(LayoutKey.GENERAL_AUDIO_MIN_HEIGHT, 8);
        setSize(LayoutKey.GENERAL_AUDIO_MAX_HEIGHT, 32);
        setSize(LayoutKey.GENERAL_AUDIO_SHDOW_SIZE, 4);
        setSize(LayoutKey.GENERAL_AUDIO_LONG_BAR_WIDTH, 16);
        setSize(LayoutKey.GENERAL_AUDIO_TUTORIAL_SIZE, 160);


        setSize(LayoutKey.APPINSTALL_IMAGE_HEIGHT, 1100);
        setSize(LayoutKey.APPINSTALL_IMAGE_MASK_HEIGHT, 180);
        setSize(LayoutKey.APPINSTALL_IMAGE_INSTALL_HEIGHT, 120);
        setSize(LayoutKey.APPINSTALL_IMAGE_INFO_AREA_HEIGHT, 120);

        setSize(LayoutKey.APPINSTALL_IMAGE_APP_ICON_WIDTH, 100);
        setSize(LayoutKey.APPINSTALL_IMAGE_APP_ICON_HEIGHT, 100);
        setSize(LayoutKey.APPINSTALL_IMAGE_APP_ICON_SIDE_MARGIN, 30);
        setSize(LayoutKey.APPINSTALL_IMAGE_APP_INFO_TEXT_MARGIN, 30);
        setSize(LayoutKey.APPINSTALL_IMAGE_APP_COMMENT_TITLE_TEXT_SIZE, 30);
        setSize(LayoutKey.APPINSTALL_IMAGE_APP_INFO_TEXT_WIDTH, 490);
        setSize(LayoutKey.APPINSTALL_IMAGE_APP_DESC_TEXT_SIZE, 30);
        setSize(LayoutKey.APPINSTALL_IMAGE_APP_NAME_TEXT_SIZE, 32);

        setSize(LayoutKey.ROTATE_VIDEO_WIDTH, 640);
        setSize(LayoutKey.ROTATE_VIDEO_HEIGHT, 360);
        setSize(LayoutKey.ROTATE_AUDIO_TUTORIAL_SIZE, 140);
        setSize(LayoutKey.ROTATE_AUDIO_TUTORIAL_TOP_MARGIN, 372);
        setSize(LayoutKey.ROTATE_VIDEO_BORDER_WIDTH, 642);
        setSize(LayoutKey.ROTATE_VIDEO_BORDER_HEIGHT, 364);
        setSize(LayoutKey.ROTATE_VIDEO_BORDER_MARGIN_TOP, 260);
        setSize(LayoutKey.ROTATE_VIDEO_MARGIN_TOP, 262);

        setSize(LayoutKey.SPLASH_MARQUEE_MARGIN_TOP, 20);
        setSize(LayoutKey.SPLASH_MARQUEE_TEXT_SIZE, 26);
        setSize(LayoutKey.SPLASH_MARQUEE_TEXT_HEIGHT, 29);
        setSize(LayoutKey.SPLASH_MARQUEE_MARGIN_LEFT, 90);
        setSize(LayoutKey.SPLASH_MARQUEE_MARGIN_RIGHT, 100);

        setSize(LayoutKey.MARQUEE_CHANGE_POSITION, 4);
        setSize(LayoutKey.MARQUEE_CHANGE_POSITION_ROTATE, 2);

        // override some of the values under different aspect ratio
        if (this.aspectRatio == AspectRatio.RATIO_167) {
            // RATIO_167 values, for example for a 720x1200 screen whose ratio 1.6667 rounds to
            // 1.67.
            setSize(LayoutKey.CONTENT_WIDTH, 646);
            setSize(LayoutKey.CONTENT_HEIGHT, 1160);

            setSize(LayoutKey.IMAGE_GENERAL_HEIGHT, 1160);

            setSize(LayoutKey.GENERAL_CLOSE_SIZE, 95);
            setSize(LayoutKey.GENERAL_ENGAGE_WIDTH, 646);
            setSize(LayoutKey.GENERAL_ENGAGE_HEIGHT, 114);

            setSize(LayoutKey.GENERAL_COUNTDOWN_SIDE_MARGIN, 19);
            setSize(LayoutKey.GENERAL_COUNTDOWN_TEXT_SIZE, 26);
            setSize(LayoutKey.GENERAL_COUNTDOWN_TEXT_WIDTH, 83);
            setSize(LayoutKey.SPLASH2_ROTATE_COUNTDOWN_TEXT_HEIGHT, 41);

            setSize(LayoutKey.GENERAL_AUDIO_SIDE_MARGIN, 14);
            setSize(LayoutKey.GENERAL_AUDIO_WAVE_HEIGHT, 36);
            setSize(LayoutKey.GENERAL_AUDIO_MIN_HEIGHT, 7);
            setSize(LayoutKey.GENERAL_AUDIO_MAX_HEIGHT, 30);
            setSize(LayoutKey.GENERAL_AUDIO_SHDOW_SIZE, 3);
            setSize(LayoutKey.GENERAL_AUDIO_LONG_BAR_WIDTH, 15);
            setSize(LayoutKey.GENERAL_AUDIO_TUTORIAL_SIZE, 152);

            setSize(LayoutKey.APPINSTALL_IMAGE_HEIGHT, 1045);
            setSize(LayoutKey.APPINSTALL_IMAGE_MASK_HEIGHT, 171);
            setSize(LayoutKey.APPINSTALL_IMAGE_INSTALL_HEIGHT, 114);
            setSize(LayoutKey.APPINSTALL_IMAGE_INFO_AREA_HEIGHT, 114);

            setSize(LayoutKey.APPINSTALL_IMAGE_APP_ICON_WIDTH, 95);
            setSize(LayoutKey.APPINSTALL_IMAGE_APP_ICON_HEIGHT, 95);
            setSize(LayoutKey.APPINSTALL_IMAGE_APP_ICON_SIDE_MARGIN, 28);
            setSize(LayoutKey.APPINSTALL_IMAGE_APP_INFO_TEXT_MARGIN, 28);
            setSize(LayoutKey.APPINSTALL_IMAGE_APP_COMMENT_TITLE_TEXT_SIZE, 28);
            setSize(LayoutKey.APPINSTALL_IMAGE_APP_INFO_TEXT_WIDTH, 465);
            setSize(LayoutKey.APPINSTALL_IMAGE_APP_DESC_TEXT_SIZE, 28);
            setSize(LayoutKey.APPINSTALL_IMAGE_APP_NAME_TEXT_SIZE, 30);

            setSize(LayoutKey.ROTATE_VIDEO_WIDTH, 608);
            setSize(LayoutKey.ROTATE_VIDEO_HEIGHT, 342);
            setSize(LayoutKey.ROTATE_AUDIO_TUTORIAL_SIZE, 133);
            setSize(LayoutKey.ROTATE_AUDIO_TUTORIAL_TOP_MARGIN, 353);
            setSize(LayoutKey.ROTATE_VIDEO_BORDER_WIDTH, 610);
            setSize(LayoutKey.ROTATE_VIDEO_BORDER_HEIGHT, 346);
            setSize(LayoutKey.ROTATE_VIDEO_BORDER_MARGIN_TOP, 247);
            setSize(LayoutKey.ROTATE_VIDEO_MARGIN_TOP, 249);

            setSize(LayoutKey.SPLASH_MARQUEE_MARGIN_TOP, 19);
            setSize(LayoutKey.SPLASH_MARQUEE_TEXT_SIZE, 24);
            setSize(LayoutKey.SPLASH_MARQUEE_TEXT_HEIGHT, 27);
            setSize(LayoutKey.SPLASH_MARQUEE_MARGIN_LEFT, 85);
            setSize(LayoutKey.SPLASH_MARQUEE_MARGIN_RIGHT, 95);

            setSize(LayoutKey.MARQUEE_CHANGE_POSITION, 3);
            setSize(LayoutKey.MARQUEE_CHANGE_POSITION_ROTATE, 3);
        } else if (this.aspectRatio == AspectRatio.RATIO_16) {
            // RATIO_16 values, reached by rounded ratios from 1.60 up to 1.66, for example
            // 800x1280 at exactly 1.6.
            setSize(LayoutKey.CONTENT_WIDTH, 624);
            setSize(LayoutKey.CONTENT_HEIGHT, 1120);

            setSize(LayoutKey.IMAGE_GENERAL_HEIGHT, 1120);

            setSize(LayoutKey.GENERAL_CLOSE_SIZE, 92);
            setSize(LayoutKey.GENERAL_ENGAGE_WIDTH, 624);
            setSize(LayoutKey.GENERAL_ENGAGE_HEIGHT, 110);

            setSize(LayoutKey.GENERAL_COUNTDOWN_SIDE_MARGIN, 18);
            setSize(LayoutKey.GENERAL_COUNTDOWN_TEXT_SIZE, 25);
            setSize(LayoutKey.GENERAL_COUNTDOWN_TEXT_WIDTH, 80);
            setSize(LayoutKey.SPLASH2_ROTATE_COUNTDOWN_TEXT_HEIGHT, 40);

            setSize(LayoutKey.GENERAL_AUDIO_SIDE_MARGIN, 13);
            setSize(LayoutKey.GENERAL_AUDIO_WAVE_HEIGHT, 34);
            setSize(LayoutKey.GENERAL_AUDIO_MIN_HEIGHT, 7);
            setSize(LayoutKey.GENERAL_AUDIO_MAX_HEIGHT, 29);
            setSize(LayoutKey.GENERAL_AUDIO_SHDOW_SIZE, 3);
            setSize(LayoutKey.GENERAL_AUDIO_LONG_BAR_WIDTH, 14);
            setSize(LayoutKey.GENERAL_AUDIO_TUTORIAL_SIZE, 146);

            setSize(LayoutKey.APPINSTALL_IMAGE_HEIGHT, 1009);
            setSize(LayoutKey.APPINSTALL_IMAGE_MASK_HEIGHT, 165);
            setSize(LayoutKey.APPINSTALL_IMAGE_INSTALL_HEIGHT, 110);
            setSize(LayoutKey.APPINSTALL_IMAGE_INFO_AREA_HEIGHT, 110);

            setSize(LayoutKey.APPINSTALL_IMAGE_APP_ICON_WIDTH, 91);
            setSize(LayoutKey.APPINSTALL_IMAGE_APP_ICON_HEIGHT, 91);
            setSize(LayoutKey.APPINSTALL_IMAGE_APP_ICON_SIDE_MARGIN, 27);
            setSize(LayoutKey.APPINSTALL_IMAGE_APP_INFO_TEXT_MARGIN, 27);
            setSize(LayoutKey.APPINSTALL_IMAGE_APP_COMMENT_TITLE_TEXT_SIZE, 27);
            setSize(LayoutKey.APPINSTALL_IMAGE_APP_INFO_TEXT_WIDTH, 449);
            setSize(LayoutKey.APPINSTALL_IMAGE_APP_DESC_TEXT_SIZE, 27);
            setSize(LayoutKey.APPINSTALL_IMAGE_APP_NAME_TEXT_SIZE, 29);

            setSize(LayoutKey.ROTATE_VIDEO_WIDTH, 587);
            setSize(LayoutKey.ROTATE_VIDEO_HEIGHT, 330);
            setSize(LayoutKey.ROTATE_AUDIO_TUTORIAL_SIZE, 128);
            setSize(LayoutKey.ROTATE_AUDIO_TUTORIAL_TOP_MARGIN, 341);
            setSize(LayoutKey.ROTATE_VIDEO_BORDER_WIDTH, 589);
            setSize(LayoutKey.ROTATE_VIDEO_BORDER_HEIGHT, 334);
            setSize(LayoutKey.ROTATE_VIDEO_BORDER_MARGIN_TOP, 238);
            setSize(LayoutKey.ROTATE_VIDEO_MARGIN_TOP, 240);

            setSize(LayoutKey.SPLASH_MARQUEE_MARGIN_TOP, 18);
            setSize(LayoutKey.SPLASH_MARQUEE_TEXT_SIZE, 23);
            setSize(LayoutKey.SPLASH_MARQUEE_TEXT_HEIGHT, 26);
            setSize(LayoutKey.SPLASH_MARQUEE_MARGIN_LEFT, 82);
            setSize(LayoutKey.SPLASH_MARQUEE_MARGIN_RIGHT, 91);

            setSize(LayoutKey.MARQUEE_CHANGE_POSITION, 3);
            setSize(LayoutKey.MARQUEE_CHANGE_POSITION_ROTATE, 3);
        } else if (this.aspectRatio == AspectRatio.RATIO_15) {
            // RATIO_15 values, used for any rounded ratio under 1.6, for example 480x720 at 1.5.
            setSize(LayoutKey.CONTENT_WIDTH, 584);
            setSize(LayoutKey.CONTENT_HEIGHT, 1048);

            setSize(LayoutKey.IMAGE_GENERAL_HEIGHT, 1048);

            setSize(LayoutKey.GENERAL_CLOSE_SIZE, 86);
            setSize(LayoutKey.GENERAL_ENGAGE_WIDTH, 584);
            setSize(LayoutKey.GENERAL_ENGAGE_HEIGHT, 103);

            setSize(LayoutKey.GENERAL_COUNTDOWN_SIDE_MARGIN, 17);
            setSize(LayoutKey.GENERAL_COUNTDOWN_TEXT_SIZE, 24);
            setSize(LayoutKey.GENERAL_COUNTDOWN_TEXT_WIDTH, 75);
            setSize(LayoutKey.SPLASH2_ROTATE_COUNTDOWN_TEXT_HEIGHT, 37);

            setSize(LayoutKey.GENERAL_AUDIO_SIDE_MARGIN, 12);
            setSize(LayoutKey.GENERAL_AUDIO_WAVE_HEIGHT, 32);
            setSize(LayoutKey.GENERAL_AUDIO_MIN_HEIGHT, 6);
            setSize(LayoutKey.GENERAL_AUDIO_MAX_HEIGHT, 27);
            setSize(LayoutKey.GENERAL_AUDIO_SHDOW_SIZE, 3);
            setSize(LayoutKey.GENERAL_AUDIO_LONG_BAR_WIDTH, 13);
            setSize(LayoutKey.GENERAL_AUDIO_TUTORIAL_SIZE, 137);

            setSize(LayoutKey.APPINSTALL_IMAGE_HEIGHT, 944);
            setSize(LayoutKey.APPINSTALL_IMAGE_MASK_HEIGHT, 154);
            setSize(LayoutKey.APPINSTALL_IMAGE_INSTALL_HEIGHT, 103);
            setSize(LayoutKey.APPINSTALL_IMAGE_INFO_AREA_HEIGHT, 103);

            setSize(LayoutKey.APPINSTALL_IMAGE_APP_ICON_WIDTH, 85);
            setSize(LayoutKey.APPINSTALL_IMAGE_APP_ICON_HEIGHT, 85);
            setSize(LayoutKey.APPINSTALL_IMAGE_APP_ICON_SIDE_MARGIN, 25);
            setSize(LayoutKey.APPINSTALL_IMAGE_APP_INFO_TEXT_MARGIN, 25);
            setSize(LayoutKey.APPINSTALL_IMAGE_APP_COMMENT_TITLE_TEXT_SIZE, 25);
            setSize(LayoutKey.APPINSTALL_IMAGE_APP_INFO_TEXT_WIDTH, 420);
            setSize(LayoutKey.APPINSTALL_IMAGE_APP_DESC_TEXT_SIZE, 25);
            setSize(LayoutKey.APPINSTALL_IMAGE_APP_NAME_TEXT_SIZE, 27);

            setSize(LayoutKey.ROTATE_VIDEO_WIDTH, 549);
            setSize(LayoutKey.ROTATE_VIDEO_HEIGHT, 309);
            setSize(LayoutKey.ROTATE_AUDIO_TUTORIAL_SIZE, 120);
            setSize(LayoutKey.ROTATE_AUDIO_TUTORIAL_TOP_MARGIN, 319);
            setSize(LayoutKey.ROTATE_VIDEO_BORDER_WIDTH, 551);
            setSize(LayoutKey.ROTATE_VIDEO_BORDER_HEIGHT, 313);
            setSize(LayoutKey.ROTATE_VIDEO_BORDER_MARGIN_TOP, 223);
            setSize(LayoutKey.ROTATE_VIDEO_MARGIN_TOP, 225);

            setSize(LayoutKey.SPLASH_MARQUEE_MARGIN_TOP, 17);
            setSize(LayoutKey.SPLASH_MARQUEE_TEXT_SIZE, 22);
            setSize(LayoutKey.SPLASH_MARQUEE_TEXT_HEIGHT, 24);
            setSize(LayoutKey.SPLASH_MARQUEE_MARGIN_LEFT, 77);
            setSize(LayoutKey.SPLASH_MARQUEE_MARGIN_RIGHT, 85);

            setSize(LayoutKey.MARQUEE_CHANGE_POSITION, 3);
            setSize(LayoutKey.MARQUEE_CHANGE_POSITION_ROTATE, 3);
        }


    }

    /**
     * Rewrites each slot once from its loaded design value. Lengths go through scaleSize and the
     * five text-size keys through scaleTextSize. Running it a second time without loadBaseSizes in
     * between would apply the factor twice.
     */
    private void applyScaling() {
        // At scale 1.5, CONTENT_WIDTH 680 becomes 1020. On an 800-pixel-wide RATIO_16 screen, 624
        // times about 1.111 floors to 693.
        scaleSize(LayoutKey.CONTENT_WIDTH);
        scaleSize(LayoutKey.CONTENT_HEIGHT);

        scaleSize(LayoutKey.IMAGE_GENERAL_HEIGHT);

        scaleSize(LayoutKey.GENERAL_CLOSE_SIZE);
        scaleSize(LayoutKey.GENERAL_COUNTDOWN_SIDE_MARGIN);
        scaleTextSize(LayoutKey.GENERAL_COUNTDOWN_TEXT_SIZE);
        scaleSize(LayoutKey.GENERAL_COUNTDOWN_TEXT_WIDTH);
        scaleSize(LayoutKey.SPLASH2_ROTATE_COUNTDOWN_TEXT_HEIGHT);

        scaleSize(LayoutKey.GENERAL_AUDIO_SIDE_MARGIN);
        scaleSize(LayoutKey.GENERAL_AUDIO_WAVE_HEIGHT);
        scaleSize(LayoutKey.GENERAL_AUDIO_MIN_HEIGHT);
        scaleSize(LayoutKey.GENERAL_AUDIO_MAX_HEIGHT);
        scaleSize(LayoutKey.GENERAL_AUDIO_SHDOW_SIZE);
        scaleSize(LayoutKey.GENERAL_AUDIO_LONG_BAR_WIDTH);
        scaleSize(LayoutKey.GENERAL_AUDIO_TUTORIAL_SIZE);

        scaleSize(LayoutKey.GENERAL_ENGAGE_WIDTH);
        scaleSize(LayoutKey.GENERAL_ENGAGE_HEIGHT);

        scaleSize(LayoutKey.APPINSTALL_IMAGE_HEIGHT);
        scaleSize(LayoutKey.APPINSTALL_IMAGE_MASK_HEIGHT);
        scaleSize(LayoutKey.APPINSTALL_IMAGE_INSTALL_HEIGHT);
        scaleSize(LayoutKey.APPINSTALL_IMAGE_INFO_AREA_HEIGHT);
        scaleSize(LayoutKey.APPINSTALL_IMAGE_APP_ICON_WIDTH);
        scaleSize(LayoutKey.APPINSTALL_IMAGE_APP_ICON_HEIGHT);

        scaleSize(LayoutKey.APPINSTALL_IMAGE_APP_ICON_SIDE_MARGIN);
        scaleSize(LayoutKey.APPINSTALL_IMAGE_APP_INFO_TEXT_MARGIN);
        scaleTextSize(LayoutKey.APPINSTALL_IMAGE_APP_COMMENT_TITLE_TEXT_SIZE);

        scaleSize(LayoutKey.APPINSTALL_IMAGE_APP_INFO_TEXT_WIDTH);
        scaleTextSize(LayoutKey.APPINSTALL_IMAGE_APP_DESC_TEXT_SIZE);
        scaleTextSize(LayoutKey.APPINSTALL_IMAGE_APP_NAME_TEXT_SIZE);

        scaleSize(LayoutKey.ROTATE_VIDEO_WIDTH);
        scaleSize(LayoutKey.ROTATE_VIDEO_HEIGHT);
        scaleSize(LayoutKey.ROTATE_AUDIO_TUTORIAL_SIZE);
        scaleSize(LayoutKey.ROTATE_AUDIO_TUTORIAL_TOP_MARGIN);
        scaleSize(LayoutKey.ROTATE_VIDEO_BORDER_WIDTH);
        scaleSize(LayoutKey.ROTATE_VIDEO_BORDER_HEIGHT);
        scaleSize(LayoutKey.ROTATE_VIDEO_BORDER_MARGIN_TOP);
        scaleSize(LayoutKey.ROTATE_VIDEO_MARGIN_TOP);

        scaleSize(LayoutKey.SPLASH_MARQUEE_MARGIN_TOP);
        scaleTextSize(LayoutKey.SPLASH_MARQUEE_TEXT_SIZE);
        scaleSize(LayoutKey.SPLASH_MARQUEE_TEXT_HEIGHT);
        scaleSize(LayoutKey.SPLASH_MARQUEE_MARGIN_LEFT);
        scaleSize(LayoutKey.SPLASH_MARQUEE_MARGIN_RIGHT);

        scaleSize(LayoutKey.MARQUEE_CHANGE_POSITION);
        scaleSize(LayoutKey.MARQUEE_CHANGE_POSITION_ROTATE);
    }

    /**
     * Recomputes every size from a new density and pixel size. Because it is public, callers can
     * also use it to refresh the singleton after getInstance has created it.
     */
    public void updateScreen(float dpAdjustedDensity, int width, int height) {
        this.density = dpAdjustedDensity;
        screenWidth = width;
        screenHeight = height;

        // Swaps the sides so that screenWidth is always the shorter one. A 1920x1080 reading
        // becomes width 1080 and height 1920, so both orientations give the same sizes.
        if (width > height) {
            screenHeight = width;
            screenWidth = height;
        }
        // Widths under 720 give a scale below 1, which also moves scaleTextSize onto its damped
        // branch.
        scale = ((double) screenWidth) / 720;
        fixedSizes = DeviceUtils.isFixedTextSize();

        // Height over width is rounded half-up to two decimals before bucketing, so 1920/1080 =
        // 1.7778 becomes 1.78 and counts as RATIO_178. A zero width makes the quotient infinite or
        // NaN, and the BigDecimal constructor rejects that with NumberFormatException.
        double ratioDouble = new BigDecimal(((double) screenHeight) / ((double) screenWidth)).setScale(2, BigDecimal.ROUND_HALF_UP)
                .doubleValue();

        // Thresholds are tested from the tallest bucket down, so the first one met wins. For
        // example, 2340/1080 rounds to 2.17 and also lands in RATIO_178.
        if (ratioDouble >= 1.78f) {
            aspectRatio = AspectRatio.RATIO_178;
        } else if (ratioDouble >= 1.67f) {
            aspectRatio = AspectRatio.RATIO_167;
        } else if (ratioDouble >= 1.6) {
            aspectRatio = AspectRatio.RATIO_16;
        } else {
            aspectRatio = AspectRatio.RATIO_15;
        }

        // The order matters. aspectRatio must be set before loadBaseSizes reads it, and density,
        // scale and fixedSizes must be set before applyScaling uses them.
        loadBaseSizes();
        applyScaling();
    }

    /**
     * Returns the value left by the last applyScaling: a floored pixel length, or for text keys
     * the result of scaleTextSize.
     */
    public int getSize(LayoutKey key) {
        return readSize(key);
    }

    /**
     * A null key throws NullPointerException, because ordinal is called on it.
     */
    private int readSize(LayoutKey key) {
        return sizes[key.ordinal()];
    }

    /**
     * Stores a raw design value; scaling happens later, in applyScaling.
     */
    private void setSize(LayoutKey key, int value) {
        sizes[key.ordinal()] = value;
    }

    /**
     * Multiplies by scale and floors, so results never round up. Small values can vanish: 4 at
     * scale 1.5 gives 6, but 2 at a 320-pixel width (scale about 0.444) gives floor(0.889) = 0.
     */
    private void scaleSize(LayoutKey key) {
        int value = sizes[key.ordinal()];
        sizes[key.ordinal()] = (int) Math.floor(((double) value) * scale);
    }

    /**
     * Text sizes follow density rather than width. The design value is halved and multiplied by
     * density, so 28 stays 28 at density 2 and becomes 42 at density 3.
     */
    private void scaleTextSize(LayoutKey key) {
        int value = sizes[key.ordinal()];
        // with fixed text sizes a density of 2 is assumed instead of the screen's
        if (fixedSizes) {
            // Halving and then doubling gives back the design value, so 28 stays 28 whatever the
            // screen's density and width.
            sizes[key.ordinal()] = (int) Math.floor(value / 2.0f * 2.0f);
        } else if (scale >= 1) {
            // At scale 1 or above only density counts, so a wider screen does not enlarge text
            // beyond what its density gives.
            sizes[key.ordinal()] = (int) Math.floor(value / 2.0f * density);
        } else {
            // The damping factor is the mean of 1 and the midpoint of 1 and scale, that is (3 +
            // scale) / 4. For example, scale 0.667 gives 0.917, so 28 at density 1.5 becomes
            // floor(14 × 1.5 × 0.917) = 19.
            double scaledDensity = (1.0 + (1.0 + scale) / 2.0) / 2.0;
            sizes[key.ordinal()] = (int) Math.floor(value / 2.0f * density * scaledDensity);
        }
    }

    /**
     * Bucket picked by the most recent updateScreen; it tells which design set the sizes were
     * loaded from.
     */
    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }
}
