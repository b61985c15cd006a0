/*
 * Converts a fixed table of layout sizes into pixel values for the device's real display.
 * getInstance builds one shared instance from the first Activity's display metrics and calls
 * setScreen. setScreen puts the dimensions in landscape order, picks one of four base tables by
 * rounded aspect ratio and derives a scale factor from that table's reference width. loadSizes
 * then fills the values array with the base table, and scaleAll rewrites each entry in place.
 * getSize only reads that array, so its results depend on setScreen having run, which getInstance
 * guarantees.
 */
package com.torrobex.sdk.layout;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.torrobex.sdk.util.DeviceUtils;

import java.math.BigDecimal;

// This class used to get some kinds of metrics
// depended on screen's resolution.
// 1. Pick the base sizes defined for the nearest supported aspect ratio.
// 2. Scale those sizes for the real screen's resolution.
public class ScreenMetrics {

	/**
	 * The four reference layouts, each 720 pixels high: 1280, 1202, 1152 and 1080 pixels wide.
	 * setScreen picks the nearest one at or below the screen's rounded width-to-height ratio.
	 */
	public static enum AspectRatio {
		RATIO_178, RATIO_167, RATIO_16, RATIO_15
	};

	/**
	 * Keys into the values array, which is indexed by ordinal. A new constant gets an array slot
	 * without other changes, but it needs a setSize call in loadSizes and a scale call in
	 * scaleAll, or getSize returns 0 or an unscaled base value for it.
	 */
	public static enum LayoutItem {
		SCREEN_WIDTH,
		SCREEN_HEIGHT,
		CONTENT_WIDTH,
		CONTENT_HEIGHT,
		GENERAL_COUNTDOWN_SIDE_MARGIN,
		GENERAL_COUNTDOWN_BOTTOM_MARGIN,
		GENERAL_COUNTDOWN_TEXT_SIZE,
		GENERAL_COUNTDOWN_TEXT_WIDTH,
		GENERAL_ENGAGE_WIDTH,
		GENERAL_ENGAGE_HEIGHT,
		GENERAL_AUDIO_SIDE_MARGIN,
		GENERAL_AUDIO_WAVE_HEIGHT,
		GENERAL_AUDIO_MIN_HEIGHT,
		GENERAL_AUDIO_MAX_HEIGHT,
		GENERAL_AUDIO_SHDOW_SIZE,
		GENERAL_AUDIO_LONG_BAR_WIDTH,
		GENERAL_AUDIO_TUTORIAL_SIZE,
		SPLASH2_ROTATE_P_AUDIO_TOP_MARGIN,
		SPLASH2_ROTATE_P_AUDIO_SIDE_MARGIN,
		SPLASH2_ROTATE_P_DONE_WIDTH,
		SPLASH2_ROTATE_P_DONE_HEIGHT,
		SPLASH2_ROTATE_P_ENGAGE_WIDTH,
		SPLASH2_ROTATE_P_ENGAGE_HEIGHT,
		SPLASH2_ROTATE_P_COUNTDOWN_LEFT_MARGIN,
		GENERAL_CLOSE_SIZE,
		APPINSTALL_IMAGE_INFO_AREA_WIDTH,
		APPINSTALL_IMAGE_INFO_AREA_HEIGHT,
		APPINSTALL_IMAGE_MASK_HEIGHT,
		APPINSTALL_IMAGE_SIDE_MARGIN,
		APPINSTALL_IMAGE_INFO_LEFT_MARGIN,
		APPINSTALL_IMAGE_APP_ICON_WIDTH,
		APPINSTALL_IMAGE_APP_ICON_HEIGHT,
		APPINSTALL_IMAGE_INFO_ICON_LEFT_MARGIN,
		APPINSTALL_IMAGE_APP_COMMENT_TITLE_SIZE,
		APPINSTALL_IMAGE_APP_INFO_TEXT_WIDTH,
		APPINSTALL_IMAGE_APP_COMMENT_TEXT_SIZE,
		APPINSTALL_IMAGE_APP_NAME_TEXT_SIZE,
		APPINSTALL_IMAGE_APP_DESC_TEXT_SIZE,
		APPINSTALL_IMAGE_INSTALL_WIDTH,
		APPINSTALL_IMAGE_INSTALL_HEIGHT,
		APPINSTALL_VIDEO_INSTALL_WIDTH,
		APPINSTALL_VIDEO_INSTALL_HEIGHT,
		APPINSTALL_VIDEO_INSTALL_MARGIN,
		SPLASH_MARQUEE_MARGIN_TOP,
		SPLASH_MARQUEE_TEXT_SIZE,
		SPLASH_MARQUEE_TEXT_HEIGHT,
		SPLASH_MARQUEE_MARGIN_LEFT,
		SPLASH_MARQUEE_MARGIN_RIGHT,
		MARQUEE_CHANGE_POSITION
	};

	/**
	 * Also the initial ratio, which setScreen always replaces before any size is loaded.
	 */
	private static final AspectRatio defaultRatio = AspectRatio.RATIO_178;
	private AspectRatio ratio = defaultRatio;

	/**
	 * Screen density passed from DisplayMetrics; only scaleTextSize uses it. Text sizes follow
	 * density rather than the width-based scale.
	 */
	private float density = 1;
	/**
	 * Always kept as the longer side of the display, because setScreen swaps the values when the
	 * device reports portrait.
	 */
	private int screenWidth = 1280;
	private int screenHeight = 720;
	/**
	 * Real landscape width divided by the reference width of the chosen ratio. For example, 1920 /
	 * 1280 = 1.5 on a 1920x1080 screen.
	 */
	private double scale = 1;
	/**
	 * One int per LayoutItem, first the base size from loadSizes, then the pixel size after
	 * scaleAll.
	 */
	private int[] values = null;
	private boolean tablet = false;

	/**
	 * Created once and never reset. Later getInstance calls return it whatever Activity they pass.
	 */
	private static ScreenMetrics instance = null;

	/**
	 * Lazy, synchronized creation of the shared instance. Only the first caller's window metrics
	 * are read. getMetrics reports the current window size, so the first call's orientation does
	 * not matter, because setScreen swaps width and height when needed.
	 */
	public synchronized static ScreenMetrics getInstance(Activity context) {
		if (null == instance) {
			DisplayMetrics metrics = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			instance = new ScreenMetrics();
			instance.setScreen(metrics.density, metrics.widthPixels,
					metrics.heightPixels);
		}
		return instance;
	}

	/**
	 * Private, so getInstance is the only way to create an instance, and it always calls setScreen
	 * at once. The array starts zero-filled until then.
	 */
	private ScreenMetrics() {
		values = new int[LayoutItem.values().length];
	}

	/**
	 * Writes the 1280x720 base values for every item first, then overwrites entries for the three
	 * narrower ratios. A branch that leaves out an item therefore leaves the default 1280-based
	 * value there. Running this again restores base values, which lets setScreen rescale from
	 * scratch rather than scale already-scaled numbers.
	 */
	private void loadSizes() {
		// The default sizes for a 16 : 9 (1280 x 720) layout.
		setSize(LayoutItem.SCREEN_WIDTH,1280);
		setSize(LayoutItem.SCREEN_HEIGHT,720);

		setSize(LayoutItem.CONTENT_WIDTH,1200);
		setSize(LayoutItem.CONTENT_HEIGHT,674);

		setSize(LayoutItem.GENERAL_COUNTDOWN_SIDE_MARGIN,19);
		setSize(LayoutItem.GENERAL_COUNTDOWN_BOTTOM_MARGIN,17);
		setSize(LayoutItem.GENERAL_COUNTDOWN_TEXT_SIZE, 26);
		setSize(LayoutItem.GENERAL_COUNTDOWN_TEXT_WIDTH,80);
		setSize(LayoutItem.GENERAL_ENGAGE_WIDTH,300);
		setSize(LayoutItem.GENERAL_ENGAGE_HEIGHT,140);

		setSize(LayoutItem.GENERAL_AUDIO_SIDE_MARGIN,15);
		setSize(LayoutItem.GENERAL_AUDIO_WAVE_HEIGHT,38);
		setSize(LayoutItem.GENERAL_AUDIO_MIN_HEIGHT,8);
		setSize(LayoutItem.GENERAL_AUDIO_MAX_HEIGHT,32);
		setSize(LayoutItem.GENERAL_AUDIO_SHDOW_SIZE,4);
		setSize(LayoutItem.GENERAL_AUDIO_LONG_BAR_WIDTH,16);
		setSize(LayoutItem.GENERAL_AUDIO_TUTORIAL_SIZE,160);

		setSize(LayoutItem.SPLASH2_ROTATE_P_AUDIO_TOP_MARGIN,20);
		setSize(LayoutItem.SPLASH2_ROTATE_P_AUDIO_SIDE_MARGIN,10);
		setSize(LayoutItem.SPLASH2_ROTATE_P_DONE_WIDTH,140);
		setSize(LayoutItem.SPLASH2_ROTATE_P_DONE_HEIGHT,80);
		setSize(LayoutItem.SPLASH2_ROTATE_P_ENGAGE_WIDTH,300);
		setSize(LayoutItem.SPLASH2_ROTATE_P_ENGAGE_HEIGHT,140);
		setSize(LayoutItem.SPLASH2_ROTATE_P_COUNTDOWN_LEFT_MARGIN,35);
		setSize(LayoutItem.GENERAL_CLOSE_SIZE,100);

		// For application install
		setSize(LayoutItem.APPINSTALL_IMAGE_INFO_AREA_WIDTH, 720);
		setSize(LayoutItem.APPINSTALL_IMAGE_INFO_AREA_HEIGHT, 140);
		setSize(LayoutItem.APPINSTALL_IMAGE_MASK_HEIGHT, 180);
		setSize(LayoutItem.APPINSTALL_IMAGE_SIDE_MARGIN, 30);
		setSize(LayoutItem.APPINSTALL_IMAGE_INFO_LEFT_MARGIN, 10);
		setSize(LayoutItem.APPINSTALL_IMAGE_APP_ICON_WIDTH, 100);
		setSize(LayoutItem.APPINSTALL_IMAGE_APP_ICON_HEIGHT, 100);
		setSize(LayoutItem.APPINSTALL_IMAGE_INFO_ICON_LEFT_MARGIN, 20);
		setSize(LayoutItem.APPINSTALL_IMAGE_APP_COMMENT_TITLE_SIZE, 30);
		setSize(LayoutItem.APPINSTALL_IMAGE_APP_INFO_TEXT_WIDTH, 570);
		setSize(LayoutItem.APPINSTALL_IMAGE_APP_COMMENT_TEXT_SIZE, 30);
		setSize(LayoutItem.APPINSTALL_IMAGE_APP_NAME_TEXT_SIZE, 32);
		setSize(LayoutItem.APPINSTALL_IMAGE_APP_DESC_TEXT_SIZE, 30);
		setSize(LayoutItem.APPINSTALL_IMAGE_INSTALL_WIDTH, 360);
		setSize(LayoutItem.APPINSTALL_IMAGE_INSTALL_HEIGHT, 110);
		setSize(LayoutItem.APPINSTALL_VIDEO_INSTALL_WIDTH, 360);
		setSize(LayoutItem.APPINSTALL_VIDEO_INSTALL_HEIGHT, 110);
		setSize(LayoutItem.APPINSTALL_VIDEO_INSTALL_MARGIN, 20);

		setSize(LayoutItem.SPLASH_MARQUEE_MARGIN_TOP, 20);
		setSize(LayoutItem.SPLASH_MARQUEE_TEXT_SIZE, 26);
		setSize(LayoutItem.SPLASH_MARQUEE_TEXT_HEIGHT, 29);
		setSize(LayoutItem.SPLASH_MARQUEE_MARGIN_LEFT,90);
		setSize(LayoutItem.SPLASH_MARQUEE_MARGIN_RIGHT,100);
		setSize(LayoutItem.MARQUEE_CHANGE_POSITION, 4);

		// Override the default sizes for a 1.67 : 1 (1202 x 720) layout.
		if (this.ratio == AspectRatio.RATIO_167) {
			// The 1202-wide table pairs with scale = width / 1202 in setScreen, so these numbers
			// are sizes on a 1202x720 canvas.
			setSize(LayoutItem.SCREEN_WIDTH,1202);
			setSize(LayoutItem.SCREEN_HEIGHT,720);
			setSize(LayoutItem.CONTENT_WIDTH,1162);
			setSize(LayoutItem.CONTENT_HEIGHT,652);

			setSize(LayoutItem.GENERAL_COUNTDOWN_SIDE_MARGIN,18);
			setSize(LayoutItem.GENERAL_COUNTDOWN_BOTTOM_MARGIN,16);
			setSize(LayoutItem.GENERAL_COUNTDOWN_TEXT_SIZE, 25);
			setSize(LayoutItem.GENERAL_COUNTDOWN_TEXT_WIDTH,77);
			setSize(LayoutItem.GENERAL_ENGAGE_WIDTH,290);
			setSize(LayoutItem.GENERAL_ENGAGE_HEIGHT,135);

			setSize(LayoutItem.GENERAL_AUDIO_SIDE_MARGIN,14);
			setSize(LayoutItem.GENERAL_AUDIO_WAVE_HEIGHT,36);
			setSize(LayoutItem.GENERAL_AUDIO_MIN_HEIGHT,7);
			setSize(LayoutItem.GENERAL_AUDIO_MAX_HEIGHT,30);
			setSize(LayoutItem.GENERAL_AUDIO_SHDOW_SIZE,3);
			setSize(LayoutItem.GENERAL_AUDIO_LONG_BAR_WIDTH,15);
			setSize(LayoutItem.GENERAL_AUDIO_TUTORIAL_SIZE,154);


			setSize(LayoutItem.SPLASH2_ROTATE_P_AUDIO_TOP_MARGIN,19);
			setSize(LayoutItem.SPLASH2_ROTATE_P_AUDIO_SIDE_MARGIN,9);
			setSize(LayoutItem.SPLASH2_ROTATE_P_DONE_WIDTH,135);
			setSize(LayoutItem.SPLASH2_ROTATE_P_DONE_HEIGHT,77);
			setSize(LayoutItem.SPLASH2_ROTATE_P_ENGAGE_WIDTH,290);
			setSize(LayoutItem.SPLASH2_ROTATE_P_ENGAGE_HEIGHT,135);
			setSize(LayoutItem.SPLASH2_ROTATE_P_COUNTDOWN_LEFT_MARGIN,33);
			setSize(LayoutItem.GENERAL_CLOSE_SIZE,97);

			// For application install
			setSize(LayoutItem.APPINSTALL_IMAGE_INFO_AREA_WIDTH, 697);
			setSize(LayoutItem.APPINSTALL_IMAGE_INFO_AREA_HEIGHT, 135);
			setSize(LayoutItem.APPINSTALL_IMAGE_MASK_HEIGHT, 174);
			setSize(LayoutItem.APPINSTALL_IMAGE_SIDE_MARGIN, 29);
			setSize(LayoutItem.APPINSTALL_IMAGE_INFO_LEFT_MARGIN, 9);
			setSize(LayoutItem.APPINSTALL_IMAGE_APP_ICON_WIDTH, 96);
			setSize(LayoutItem.APPINSTALL_IMAGE_APP_ICON_HEIGHT, 96);
			setSize(LayoutItem.APPINSTALL_IMAGE_INFO_ICON_LEFT_MARGIN, 19);
			setSize(LayoutItem.APPINSTALL_IMAGE_APP_COMMENT_TITLE_SIZE, 29);
			setSize(LayoutItem.APPINSTALL_IMAGE_APP_INFO_TEXT_WIDTH, 551);
			setSize(LayoutItem.APPINSTALL_IMAGE_APP_COMMENT_TEXT_SIZE, 29);
			setSize(LayoutItem.APPINSTALL_IMAGE_APP_NAME_TEXT_SIZE, 30);
			setSize(LayoutItem.APPINSTALL_IMAGE_APP_DESC_TEXT_SIZE, 29);
			setSize(LayoutItem.APPINSTALL_IMAGE_INSTALL_WIDTH, 348);
			setSize(LayoutItem.APPINSTALL_IMAGE_INSTALL_HEIGHT, 106);
			setSize(LayoutItem.APPINSTALL_VIDEO_INSTALL_WIDTH, 348);
			setSize(LayoutItem.APPINSTALL_VIDEO_INSTALL_HEIGHT, 106);
			setSize(LayoutItem.APPINSTALL_VIDEO_INSTALL_MARGIN, 19);

			setSize(LayoutItem.SPLASH_MARQUEE_MARGIN_TOP, 19);
			setSize(LayoutItem.SPLASH_MARQUEE_TEXT_SIZE, 25);
			setSize(LayoutItem.SPLASH_MARQUEE_TEXT_HEIGHT, 28);
			setSize(LayoutItem.SPLASH_MARQUEE_MARGIN_LEFT,87);
			setSize(LayoutItem.SPLASH_MARQUEE_MARGIN_RIGHT,96);
			setSize(LayoutItem.MARQUEE_CHANGE_POSITION, 4);
		// Override the default sizes for a 1.6 : 1 (1152 x 720) layout.
		} else if (this.ratio == AspectRatio.RATIO_16) {
			// Pairs with scale = width / 1152. On a 1280x800 screen, scale is 1.111, so
			// CONTENT_WIDTH 1112 becomes floor(1235.6) = 1235.
			setSize(LayoutItem.SCREEN_WIDTH,1152);
			setSize(LayoutItem.SCREEN_HEIGHT,720);
			setSize(LayoutItem.CONTENT_WIDTH,1112);
			setSize(LayoutItem.CONTENT_HEIGHT,624);

			setSize(LayoutItem.GENERAL_COUNTDOWN_SIDE_MARGIN,17);
			setSize(LayoutItem.GENERAL_COUNTDOWN_BOTTOM_MARGIN,15);
			setSize(LayoutItem.GENERAL_COUNTDOWN_TEXT_SIZE, 24);
			setSize(LayoutItem.GENERAL_COUNTDOWN_TEXT_WIDTH,74);
			setSize(LayoutItem.GENERAL_ENGAGE_WIDTH,278);
			setSize(LayoutItem.GENERAL_ENGAGE_HEIGHT,129);

			setSize(LayoutItem.GENERAL_AUDIO_SIDE_MARGIN,13);
			setSize(LayoutItem.GENERAL_AUDIO_WAVE_HEIGHT,35);
			setSize(LayoutItem.GENERAL_AUDIO_MIN_HEIGHT,7);
			setSize(LayoutItem.GENERAL_AUDIO_MAX_HEIGHT,29);
			setSize(LayoutItem.GENERAL_AUDIO_SHDOW_SIZE,3);
			setSize(LayoutItem.GENERAL_AUDIO_LONG_BAR_WIDTH,14);
			setSize(LayoutItem.GENERAL_AUDIO_TUTORIAL_SIZE,148);

			setSize(LayoutItem.SPLASH2_ROTATE_P_AUDIO_TOP_MARGIN,18);
			setSize(LayoutItem.SPLASH2_ROTATE_P_AUDIO_SIDE_MARGIN,9);
			setSize(LayoutItem.SPLASH2_ROTATE_P_DONE_WIDTH,129);
			setSize(LayoutItem.SPLASH2_ROTATE_P_DONE_HEIGHT,74);
			setSize(LayoutItem.SPLASH2_ROTATE_P_ENGAGE_WIDTH,278);
			setSize(LayoutItem.SPLASH2_ROTATE_P_ENGAGE_HEIGHT,129);
			setSize(LayoutItem.SPLASH2_ROTATE_P_COUNTDOWN_LEFT_MARGIN,32);

			setSize(LayoutItem.GENERAL_CLOSE_SIZE,93);

			// For application install
			setSize(LayoutItem.APPINSTALL_IMAGE_INFO_AREA_WIDTH, 667);
			setSize(LayoutItem.APPINSTALL_IMAGE_INFO_AREA_HEIGHT, 129);
			setSize(LayoutItem.APPINSTALL_IMAGE_MASK_HEIGHT, 166);
			setSize(LayoutItem.APPINSTALL_IMAGE_SIDE_MARGIN, 27);
			setSize(LayoutItem.APPINSTALL_IMAGE_INFO_LEFT_MARGIN, 9);
			setSize(LayoutItem.APPINSTALL_IMAGE_APP_ICON_WIDTH, 92);
			setSize(LayoutItem.APPINSTALL_IMAGE_APP_ICON_HEIGHT, 92);
			setSize(LayoutItem.APPINSTALL_IMAGE_INFO_ICON_LEFT_MARGIN, 18);
			setSize(LayoutItem.APPINSTALL_IMAGE_APP_COMMENT_TITLE_SIZE, 27);
			setSize(LayoutItem.APPINSTALL_IMAGE_APP_INFO_TEXT_WIDTH, 528);
			setSize(LayoutItem.APPINSTALL_IMAGE_APP_COMMENT_TEXT_SIZE, 27);
			setSize(LayoutItem.APPINSTALL_IMAGE_APP_NAME_TEXT_SIZE, 29);
			setSize(LayoutItem.APPINSTALL_IMAGE_APP_DESC_TEXT_SIZE, 27);
			setSize(LayoutItem.APPINSTALL_IMAGE_INSTALL_WIDTH, 333);
			setSize(LayoutItem.APPINSTALL_IMAGE_INSTALL_HEIGHT, 101);
			setSize(LayoutItem.APPINSTALL_VIDEO_INSTALL_WIDTH, 333);
			setSize(LayoutItem.APPINSTALL_VIDEO_INSTALL_HEIGHT, 101);
			setSize(LayoutItem.APPINSTALL_VIDEO_INSTALL_MARGIN, 18);

			setSize(LayoutItem.SPLASH_MARQUEE_MARGIN_TOP, 18);
			setSize(LayoutItem.SPLASH_MARQUEE_TEXT_SIZE, 24);
			setSize(LayoutItem.SPLASH_MARQUEE_TEXT_HEIGHT, 26);
			setSize(LayoutItem.SPLASH_MARQUEE_MARGIN_LEFT,83);
			setSize(LayoutItem.SPLASH_MARQUEE_MARGIN_RIGHT,92);
			setSize(LayoutItem.MARQUEE_CHANGE_POSITION, 4);
		// Override the default sizes for a 1.5 : 1 (1080 x 720) layout.
		} else if (this.ratio == AspectRatio.RATIO_15) {
			// Also the fallback for every ratio below 1.6, including 4:3 (1024x768 gives 1.33).
			// Scale is then below 1, for example 1024 / 1080 = 0.948.
			setSize(LayoutItem.SCREEN_WIDTH,1080);
			setSize(LayoutItem.SCREEN_HEIGHT,720);
			setSize(LayoutItem.CONTENT_WIDTH,1040);
			setSize(LayoutItem.CONTENT_HEIGHT,585);

			setSize(LayoutItem.GENERAL_COUNTDOWN_SIDE_MARGIN,16);
			setSize(LayoutItem.GENERAL_COUNTDOWN_BOTTOM_MARGIN,14);
			setSize(LayoutItem.GENERAL_COUNTDOWN_TEXT_SIZE, 22);
			setSize(LayoutItem.GENERAL_COUNTDOWN_TEXT_WIDTH,69);
			setSize(LayoutItem.GENERAL_ENGAGE_WIDTH,260);
			setSize(LayoutItem.GENERAL_ENGAGE_HEIGHT,121);

			setSize(LayoutItem.GENERAL_AUDIO_SIDE_MARGIN,13);
			setSize(LayoutItem.GENERAL_AUDIO_WAVE_HEIGHT,32);
			setSize(LayoutItem.GENERAL_AUDIO_MIN_HEIGHT,6);
			setSize(LayoutItem.GENERAL_AUDIO_MAX_HEIGHT,27);
			setSize(LayoutItem.GENERAL_AUDIO_SHDOW_SIZE,3);
			setSize(LayoutItem.GENERAL_AUDIO_LONG_BAR_WIDTH,13);
			setSize(LayoutItem.GENERAL_AUDIO_TUTORIAL_SIZE,138);

			setSize(LayoutItem.SPLASH2_ROTATE_P_AUDIO_TOP_MARGIN,17);
			setSize(LayoutItem.SPLASH2_ROTATE_P_AUDIO_SIDE_MARGIN,8);
			setSize(LayoutItem.SPLASH2_ROTATE_P_DONE_WIDTH,121);
			setSize(LayoutItem.SPLASH2_ROTATE_P_DONE_HEIGHT,69);
			setSize(LayoutItem.SPLASH2_ROTATE_P_ENGAGE_WIDTH,260);
			setSize(LayoutItem.SPLASH2_ROTATE_P_ENGAGE_HEIGHT,121);
			setSize(LayoutItem.SPLASH2_ROTATE_P_COUNTDOWN_LEFT_MARGIN,30);

			setSize(LayoutItem.GENERAL_CLOSE_SIZE,87);

			// For application install
			setSize(LayoutItem.APPINSTALL_IMAGE_INFO_AREA_WIDTH, 624);
			setSize(LayoutItem.APPINSTALL_IMAGE_INFO_AREA_HEIGHT, 121);
			setSize(LayoutItem.APPINSTALL_IMAGE_MASK_HEIGHT, 156);
			setSize(LayoutItem.APPINSTALL_IMAGE_SIDE_MARGIN, 26);
			setSize(LayoutItem.APPINSTALL_IMAGE_INFO_LEFT_MARGIN, 8);
			setSize(LayoutItem.APPINSTALL_IMAGE_APP_ICON_WIDTH, 86);
			setSize(LayoutItem.APPINSTALL_IMAGE_APP_ICON_HEIGHT, 86);
			setSize(LayoutItem.APPINSTALL_IMAGE_INFO_ICON_LEFT_MARGIN, 17);
			setSize(LayoutItem.APPINSTALL_IMAGE_APP_COMMENT_TITLE_SIZE, 26);
			setSize(LayoutItem.APPINSTALL_IMAGE_APP_INFO_TEXT_WIDTH, 494);
			setSize(LayoutItem.APPINSTALL_IMAGE_APP_COMMENT_TEXT_SIZE, 26);
			setSize(LayoutItem.APPINSTALL_IMAGE_APP_NAME_TEXT_SIZE, 27);
			setSize(LayoutItem.APPINSTALL_IMAGE_APP_DESC_TEXT_SIZE, 26);
			setSize(LayoutItem.APPINSTALL_IMAGE_INSTALL_WIDTH, 312);
			setSize(LayoutItem.APPINSTALL_IMAGE_INSTALL_HEIGHT, 95);
			setSize(LayoutItem.APPINSTALL_VIDEO_INSTALL_WIDTH, 312);
			setSize(LayoutItem.APPINSTALL_VIDEO_INSTALL_HEIGHT, 95);
			setSize(LayoutItem.APPINSTALL_VIDEO_INSTALL_MARGIN, 17);

			setSize(LayoutItem.SPLASH_MARQUEE_MARGIN_TOP, 17);
			setSize(LayoutItem.SPLASH_MARQUEE_TEXT_SIZE, 22);
			setSize(LayoutItem.SPLASH_MARQUEE_TEXT_HEIGHT, 25);
			setSize(LayoutItem.SPLASH_MARQUEE_MARGIN_LEFT,78);
			setSize(LayoutItem.SPLASH_MARQUEE_MARGIN_RIGHT,86);
			setSize(LayoutItem.MARQUEE_CHANGE_POSITION, 4);
		}
	}

	/**
	 * Must run after loadSizes. Each item is scaled exactly once, so calling this twice without
	 * reloading would compound the scale. Text sizes go through scaleTextSize, and all other items
	 * go through scaleSize.
	 */
	private void scaleAll() {
		// Screen dimensions are not scaled. They are replaced by the real landscape pixel size, so
		// on 1920x1080 they read 1920 and 1080 instead of the table's 1280 and 720.
		setSize(LayoutItem.SCREEN_WIDTH, screenWidth);
		setSize(LayoutItem.SCREEN_HEIGHT, screenHeight);

		scaleSize(LayoutItem.CONTENT_WIDTH);
		scaleSize(LayoutItem.CONTENT_HEIGHT);
		
		scaleSize(LayoutItem.GENERAL_AUDIO_SIDE_MARGIN);

		scaleSize(LayoutItem.GENERAL_COUNTDOWN_SIDE_MARGIN);
		scaleSize(LayoutItem.GENERAL_COUNTDOWN_BOTTOM_MARGIN);
		scaleTextSize(LayoutItem.GENERAL_COUNTDOWN_TEXT_SIZE);
		scaleSize(LayoutItem.GENERAL_COUNTDOWN_TEXT_WIDTH);
		scaleSize(LayoutItem.GENERAL_ENGAGE_WIDTH);
		scaleSize(LayoutItem.GENERAL_ENGAGE_HEIGHT);

		scaleSize(LayoutItem.GENERAL_AUDIO_WAVE_HEIGHT);
		scaleSize(LayoutItem.GENERAL_AUDIO_MIN_HEIGHT);
		scaleSize(LayoutItem.GENERAL_AUDIO_MAX_HEIGHT);
		scaleSize(LayoutItem.GENERAL_AUDIO_SHDOW_SIZE);
		scaleSize(LayoutItem.GENERAL_AUDIO_LONG_BAR_WIDTH);
		scaleSize(LayoutItem.GENERAL_AUDIO_TUTORIAL_SIZE);

		scaleSize(LayoutItem.SPLASH2_ROTATE_P_AUDIO_TOP_MARGIN);
		scaleSize(LayoutItem.SPLASH2_ROTATE_P_AUDIO_SIDE_MARGIN);
		scaleSize(LayoutItem.SPLASH2_ROTATE_P_DONE_WIDTH);
		scaleSize(LayoutItem.SPLASH2_ROTATE_P_DONE_HEIGHT);
		scaleSize(LayoutItem.SPLASH2_ROTATE_P_ENGAGE_WIDTH);
		scaleSize(LayoutItem.SPLASH2_ROTATE_P_ENGAGE_HEIGHT);
		scaleSize(LayoutItem.SPLASH2_ROTATE_P_COUNTDOWN_LEFT_MARGIN);
		scaleSize(LayoutItem.GENERAL_CLOSE_SIZE);

		// For application install
		scaleSize(LayoutItem.APPINSTALL_IMAGE_INFO_AREA_WIDTH);
		scaleSize(LayoutItem.APPINSTALL_IMAGE_INFO_AREA_HEIGHT);
		scaleSize(LayoutItem.APPINSTALL_IMAGE_MASK_HEIGHT);
		scaleSize(LayoutItem.APPINSTALL_IMAGE_SIDE_MARGIN);
		scaleSize(LayoutItem.APPINSTALL_IMAGE_INFO_LEFT_MARGIN);
		scaleSize(LayoutItem.APPINSTALL_IMAGE_APP_ICON_WIDTH);
		scaleSize(LayoutItem.APPINSTALL_IMAGE_APP_ICON_HEIGHT);
		scaleSize(LayoutItem.APPINSTALL_IMAGE_INFO_ICON_LEFT_MARGIN);
		scaleTextSize(LayoutItem.APPINSTALL_IMAGE_APP_COMMENT_TITLE_SIZE);
		scaleSize(LayoutItem.APPINSTALL_IMAGE_APP_INFO_TEXT_WIDTH);
		scaleTextSize(LayoutItem.APPINSTALL_IMAGE_APP_COMMENT_TEXT_SIZE);
		scaleTextSize(LayoutItem.APPINSTALL_IMAGE_APP_NAME_TEXT_SIZE);
		scaleTextSize(LayoutItem.APPINSTALL_IMAGE_APP_DESC_TEXT_SIZE);
		scaleSize(LayoutItem.APPINSTALL_IMAGE_INSTALL_WIDTH);
		scaleSize(LayoutItem.APPINSTALL_IMAGE_INSTALL_HEIGHT);
		scaleSize(LayoutItem.APPINSTALL_VIDEO_INSTALL_WIDTH);
		scaleSize(LayoutItem.APPINSTALL_VIDEO_INSTALL_HEIGHT);
		scaleSize(LayoutItem.APPINSTALL_VIDEO_INSTALL_MARGIN);

		scaleSize(LayoutItem.SPLASH_MARQUEE_MARGIN_TOP);
		scaleTextSize(LayoutItem.SPLASH_MARQUEE_TEXT_SIZE);
		scaleSize(LayoutItem.SPLASH_MARQUEE_TEXT_HEIGHT);
		scaleSize(LayoutItem.SPLASH_MARQUEE_MARGIN_LEFT);
		scaleSize(LayoutItem.SPLASH_MARQUEE_MARGIN_RIGHT);
		// Scaled like a pixel length too. At scale 1.5, the base 4 becomes 6.
		scaleSize(LayoutItem.MARQUEE_CHANGE_POSITION);
	}

	/**
	 * Public, and it can be called again on the instance. Each call recomputes ratio and scale and
	 * rebuilds all sizes from the base tables, replacing earlier results.
	 */
	public void setScreen(float density, int screenWidth, int screenHeight) {
		// Store the values, always in landscape orientation.
		this.density = density;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		// Ensures screenWidth >= screenHeight. A 1080x1920 portrait report is stored as 1920x1080,
		// so the ratio is always at least 1.
		if (screenWidth < screenHeight) {
			this.screenHeight = screenWidth;
			this.screenWidth = screenHeight;
		}

		// Default for the 16:9 table. The branches below replace it with the reference width of
		// the table they pick.
		this.scale = this.screenWidth / 1280.0;
		// The flag is read only by scaleTextSize, which then keeps text sizes at their base
		// values.
		this.tablet = DeviceUtils.isTablet();

		// Determine the aspect ratio. Four ratios are supported:
		// 1.78, 1.67, 1.6 and 1.5.
		double ratio = (double)this.screenWidth / (double)this.screenHeight;
		// Rounds the ratio to two decimals, half-up, before comparing it. For 1920x1080, 1.7777…
		// becomes 1.78 and matches RATIO_178, although the raw value is below the threshold.
		BigDecimal data = new BigDecimal(ratio);
		data = data.setScale(2, BigDecimal.ROUND_HALF_UP);
		ratio = data.doubleValue();

		// Thresholds are tried from widest down. Anything 1.78 or wider, such as 2400x1080 (2.22),
		// uses the 1280 table with scale 2400 / 1280 = 1.875.
		if (ratio >= 1.78f) {
			this.ratio = AspectRatio.RATIO_178;
		} else if (ratio >= 1.67f) {
			this.ratio = AspectRatio.RATIO_167;
			// For example, 1280x768 gives 1.6667, which rounds to 1.67. It lands here with scale
			// 1280 / 1202 ≈ 1.065.
			scale = this.screenWidth / 1202.0;
		} else if (ratio >= 1.6) {
			this.ratio = AspectRatio.RATIO_16;
			scale = this.screenWidth / 1152.0;
		} else {
			this.ratio = AspectRatio.RATIO_15;
			scale = this.screenWidth / 1080.0;
		}

		// Load the base sizes for the detected aspect ratio.
		loadSizes();
		// Scale those sizes to the real screen resolution.
		scaleAll();
	}

	/**
	 * Returns pixels for the current screen. Text items hold the result of scaleTextSize, not of
	 * scaleSize.
	 */
	public int getSize(LayoutItem id) {
		return readSize(id);
	}

	private int readSize(LayoutItem id) {
		return values[id.ordinal()];
	}

	private void setSize(LayoutItem id, int value) {
		values[id.ordinal()] = value;
	}

	/**
	 * Multiplies by scale and rounds down, so results never exceed the exact product. For example,
	 * GENERAL_CLOSE_SIZE 100 at scale 1.5 becomes 150, and 15 at scale 0.948 becomes 14.
	 */
	private void scaleSize(LayoutItem id) {
		int v = values[id.ordinal()];
		// Sizes are non-negative, so floor then cast equals plain truncation here.
		v = (int) Math.floor(v * scale);
		values[id.ordinal()] = v;
	}

	/**
	 * Derives text sizes from density, not from the width scale. The base value is halved and then
	 * multiplied by a factor.
	 */
	private void scaleTextSize(LayoutItem id) {
		int v = values[id.ordinal()];
		// With the tablet flag, v / 2 * 2 returns the base value, so tablets get the table's text
		// size unchanged, for example 26.
		if (tablet) {
			v = (int) Math.floor(v / 2.0f * 2.0f);
			values[id.ordinal()] = v;
		} else {
			// On screens at or above the reference width, the size is base / 2 * density. For
			// example, 26 at density 3.0 gives 39.
			if (scale >= 1) {
				v = (int) Math.floor(v / 2.0f * density);
				values[id.ordinal()] = v;
			} else {
				// On screens narrower than the reference, the density result is reduced by rate =
				// (1 + (1 + scale) / 2) / 2, which stays between 0.75 and 1. At scale 0.948, rate
				// is 0.987, so 26 at density 2.0 gives floor(25.66) = 25.
				double a = 1 + (1 + this.scale) / 2;
				double rate = a / 2;
				v = (int) Math.floor(v / 2.0f * density * rate);
				values[id.ordinal()] = v;
			}
		}
	}
}
