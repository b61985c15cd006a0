/*
 * Draws the seconds left in a countdown as white shadowed text in the view's bottom-right corner,
 * updated from progress callbacks. The remaining time is duration minus the latest progress value,
 * shown in whole seconds, and the view redraws only when that text changes; onComplete clears it.
 */
package com.torrobex.sdk.ui.view.widget;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;

import com.torrobex.sdk.expandable.card.ProgressListener;

public class CountdownLabel extends View implements ProgressListener {

    private int duration = 0;
    private int position = 0;
    private float textSize = 0;
    private String text = "";
    private Paint paint = null;
    private float x = 0;
    private float y = 0;

    public CountdownLabel(Activity activity, int duration, int textSize) {

        super(activity);

        this.duration = duration;
        this.textSize = textSize;

        initPaint();
    }

    private void initPaint() {

        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(2, 0, 0, Color.parseColor("#5c5c5c"));
        paint.setTextSize(this.textSize);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

        if (Build.VERSION.SDK_INT >= 11) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);
        // Right-aligned text is anchored 3 px in from the right and bottom edges.
        y = h - 3;
        x = w - 3;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        canvas.drawText(text, x, y, paint);
    }

    @Override
    public void onProgress(int progress) {

        String t = null;
        int left = 0;

        position = progress;

        left = this.duration - position;
        // left / 1000 is integer division, truncating toward zero: duration 15000 and progress
        // 4300 give 10700 / 1000 = 10, shown as "10 sec"; a left between -999 and 999 shows "0
        // sec".
        t = String.format("%d sec", (int)Math.floor(left / 1000));

        // Skipping unchanged text limits redraws to one per change of the whole-second value.
        if (text.equals(t)) {
            // do nothing if the string is not changed.
            return;
        }

        text = t;
        invalidate();
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onComplete() {

        // Clearing text also makes the next onProgress redraw, because the new string differs.
        text = "";
    }

    @Override
    public void onStop() {

    }
}
