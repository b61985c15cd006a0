/*
 * Checks that ScreenLayout, ScreenAdapter and ScreenMetrics all put an 800x1280 screen at density
 * 1 in their 16:10 class, since 1280 / 800 is 1.6. Each table is set through its own setter. The
 * finally block hands each one the real display metrics again.
 */
package com.torrobex.sdk.layout;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The three screen tables class a 16:10 screen (800x1280) with the 1.6 layouts.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRatioTest {

    @Test
    public void a16By10ScreenTakesThe16Tables() {
        // The activity only supplies the real display metrics that are restored afterwards.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        ScreenLayout layout = ScreenLayout.getInstance(activity);
        ScreenAdapter adapter = ScreenAdapter.getInstance(activity);
        ScreenMetrics metrics = ScreenMetrics.getInstance(activity);
        try {
            // Arguments go in the order density, width, height, the same order every setter here
            // uses.
            layout.configure(1f, 800, 1280);
            assertEquals(ScreenLayout.AspectRatio.RATIO_16, layout.getRatio());
            adapter.updateScreen(1f, 800, 1280);
            assertEquals(ScreenAdapter.AspectRatio.RATIO_16, adapter.getAspectRatio());
            // the 1.6 table's content is 1112 of its 1152
            metrics.setScreen(1f, 800, 1280);
            // 1280 × 1112 / 1152 is 1235.55, and the expected 1235 is that value with its fraction
            // dropped.
            assertEquals(1235, metrics.getSize(ScreenMetrics.LayoutItem.CONTENT_WIDTH));
        } finally {
            // the tables are shared: the other tests get the screen's own again
            layout.configure(screen.density, screen.widthPixels, screen.heightPixels);
            adapter.updateScreen(screen.density, screen.widthPixels, screen.heightPixels);
            metrics.setScreen(screen.density, screen.widthPixels, screen.heightPixels);
        }
    }
}
