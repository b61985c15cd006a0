/*
 * Draws three equalizer bars whose sizes come from an EqualizerBase style. The drawables are taken
 * from the style once, when the view is built. The owner switches state with showMuted or
 * showUnmuted. The player's ProgressListener callbacks store the progress, and onDraw turns it
 * into bar heights through getBarHeight.
 */
package com.torrobex.sdk.ui.view.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;

import com.torrobex.sdk.expandable.card.ProgressListener;

/**
 * The mute toggle of a video card, drawn as equalizer bars in the given style. Muted, the bars
 * rest at their lowest in the off image; unmuted, they move with the playback progress in the
 * on image.
 */
public class ClickTracker extends View implements ProgressListener {

    private static final int BAR_COUNT = 3;

    private EqualizerBase style = null;
    private Drawable onDrawable = null;
    private Drawable offDrawable = null;
    private Drawable shadowTop = null;
    private Drawable shadowBottom = null;
    private boolean muted = true;
    private int progress = 0;

    public static ClickTracker create(Context context, EqualizerBase style,
            RelativeLayout.LayoutParams params) {
        ClickTracker tracker = new ClickTracker(context, style);
        tracker.setLayoutParams(params);
        return tracker;
    }

    private ClickTracker(Context context, EqualizerBase style) {
        super(context);

        this.style = style;
        this.onDrawable = style.getEqOnDrawable();
        this.offDrawable = style.getEqOffDrawable();
        this.shadowTop = style.getShadowTopDrawable();
        this.shadowBottom = style.getShadowBottomDrawable();
    }

    public void showMuted() {
        muted = true;
        invalidate();
    }

    public void showUnmuted() {
        muted = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width holds three bars and the two gaps between them. For example, 6 px bars with 3
        // px gaps give 3*6 + 2*3 = 24 px.
        int width = BAR_COUNT * style.getLongBarWidth()
                + (BAR_COUNT - 1) * style.getLongBarInnerMargin();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(style.getWaveHeight(), heightMeasureSpec));
    }

    /**
     * Height of bar i: the minimum while muted, else between minimum and maximum on a wave that
     * moves with the progress.
     */
    private int getBarHeight(int i) {
        int min = style.getLongBarMinHeight();

        if (muted) {
            return min;
        }

        // Neighbouring bars are 2.1 rad apart in phase, and the wave repeats every 2π·150, about
        // 942 progress units. Level stays within 0..1, so the height stays between min and max.
        // For example, bar 0 at progress 0 gets level 0.5.
        double level = (Math.sin(progress / 150.0 + i * 2.1) + 1) / 2;
        return min + (int) ((style.getLongBarMaxHeight() - min) * level);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int shadow = style.getLongBarShadowSize();
        int barWidth = style.getLongBarWidth();
        // The bars stand one shadow's height above the bottom of the view, which leaves room for
        // the bottom shadow below them.
        int bottom = getHeight() - shadow;
        Drawable bar = muted ? offDrawable : onDrawable;

        for (int i = 0; i < BAR_COUNT; i++) {
            int left = i * (barWidth + style.getLongBarInnerMargin());
            int top = bottom - getBarHeight(i);

            // The top shadow sits just above each bar, so it moves up and down with the bar's
            // height.
            draw(canvas, shadowTop, left, top - shadow, left + barWidth, top);
            draw(canvas, bar, left, top, left + barWidth, bottom);
            draw(canvas, shadowBottom, left, bottom, left + barWidth, bottom + shadow);
        }
    }

    /**
     * A null drawable is skipped, and the other layers still draw.
     */
    private static void draw(Canvas canvas, Drawable d, int left, int top, int right, int bottom) {
        if (d != null) {
            d.setBounds(left, top, right, bottom);
            d.draw(canvas);
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onProgress(int progress) {
        this.progress = progress;

        // While muted, the heights do not depend on progress, so no redraw is needed. The value is
        // still kept for when sound is turned on.
        if (!muted) {
            invalidate();
        }
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onComplete() {
        // Zero puts the wave back at its starting phase. The redraw happens even when muted.
        progress = 0;
        invalidate();
    }
}
