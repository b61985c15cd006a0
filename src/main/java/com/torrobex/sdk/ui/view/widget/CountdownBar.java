/*
 * Scrolls one line of text from right to left across a bar as progress callbacks arrive, then
 * hides itself once the text has fully left the bar. The RelativeLayout holds a BarView that draws
 * the text right-aligned at a moving x, and a hidden TextView used only to measure the text width.
 * barWidth is set only by updateLayout and stays 0 until then. onStop pauses and parks the text,
 * onStart lifts the pause, and the next onProgress restarts the scroll from the right edge.
 */
package com.torrobex.sdk.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.expandable.card.ProgressListener;
import com.torrobex.sdk.util.TextMeasure;

public class CountdownBar extends RelativeLayout implements ProgressListener {

    public interface OnFinishListener {

        public void onFinished();
    }

    /**
     * speed is the number of pixels the text moves on each onProgress call; layoutParams is given
     * to both the label and the bar.
     */
    public static class BarStyle {

        public String text = null;
        public int textSize = 0;
        public int textColor = Color.BLACK;
        public int shadowColor = Color.GRAY;
        public int speed = 0;
        public LayoutParams layoutParams = null;
    }

    public static CountdownBar create(Context context, BarStyle _style) {

        return new CountdownBar(context, _style);
    }

    private OnFinishListener listener = null;
    private BarView bar = null;
    private TextView label = null;
    private BarStyle style = null;
    private int barWidth = 0;
    /**
     * -1 marks the width as not yet measured; once measured it is kept across stops and restarts.
     */
    private int textWidth = -1;

    /**
     * finished is only ever set to true, so after the text has scrolled out all further progress
     * is ignored.
     */
    private boolean finished = false;
    private boolean started = false;
    private boolean paused = false;

    private CountdownBar(Context context, BarStyle _style) {

        super(context);
        setup(_style);
    }

    private void setup(BarStyle _style) {

        this.style = _style;

        // With no style nothing is built and bar stays null, which onProgress and onStop check
        // for.
        if (this.style == null) {
            return;
        }

        // measure the text size
        label = new TextView(getContext());
        label.setText(style.text);
        label.setLayoutParams(style.layoutParams);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.textSize);
        label.setSingleLine();
        label.setVisibility(View.GONE);

        // set up bar
        bar = new BarView(getContext(),style.textSize);
        bar.setLayoutParams(style.layoutParams);
        bar.setColor(style.textColor);
        // Replaces the default shadow from the BarView constructor with the style's colour, radius
        // 2 and no offset.
        bar.setShadow(2, 0, 0, style.shadowColor);
        bar.setPadding(0,0,0,0);
        bar.setText(style.text);
        addView(bar);
    }

    public void updateLayout(LayoutParams _params) {

        if (_params != null) {
            // barWidth is the distance the text travels; reset parks the text until the next
            // onProgress places it.
            barWidth = _params.width;
            bar.reset();
            bar.invalidate();
        }

        super.setLayoutParams(_params);
    }

    public void setListener(OnFinishListener _listener) {

        this.listener = _listener;
    }

    /**
     * Pixels scrolled since the last restart, growing by style.speed on each progress call.
     */
    float offset = 0;

    @Override
    public void onProgress(int progress) {

        if ((this.paused) || (this.finished) || (this.bar == null)) {
            return;
        } else if (started == false) {
            started = true;

            if (textWidth == -1) {
                textWidth = TextMeasure.measure(label, style.text);
            }

            offset = 0;
        }

        // x = textWidth + barWidth - offset: with barWidth 300, textWidth 100 and speed 5, the
        // first call puts the text's right edge at 395 and the 80th at 0, which ends the
        // countdown.
        offset += style.speed;
        bar.setOffset(barWidth - offset);
        bar.invalidate();

        if (bar.getOffset() <= 0) {
            finish();
        }
    }

    @Override
    public void onStart() {

        this.paused = false;
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onStop() {

        if ((this.paused) || (this.finished) || (this.bar == null)) {
            return;
        }

        // Clearing started makes the next onProgress reset offset, so the scroll begins again from
        // the right rather than resuming.
        this.paused = true;
        this.bar.clearAnimation();
        this.bar.reset();
        this.bar.invalidate();
        this.started = false;
    }

    /**
     * Hides the whole bar and notifies the listener; the finished flag blocks every later progress
     * call.
     */
    private synchronized void finish() {

        this.finished = true;
        setVisibility(GONE);

        if (this.listener != null) {
            this.listener.onFinished();
        }
    }

    class BarView extends View {

        private Paint paint = null;
        private float x = 0;
        private float baseline = 0;
        private float textSize = 0;
        private String text = null;

        public BarView(Context context,int textSize) {

            super(context);

            this.textSize = textSize;

            paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setShadowLayer(2, 0, 0, Color.parseColor("#5c5c5c"));
            paint.setTextSize(this.textSize);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            // Right alignment makes x the right edge of the text, so x <= 0 means the whole string
            // is left of the view.
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

            if (Build.VERSION.SDK_INT >= 11) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {

            super.onSizeChanged(w, h, oldw, oldh);
            // Puts the text baseline 3 px above the bottom edge.
            this.baseline = h - 3;
        }

        public void reset() {

            // Moves the text far to the right, out of any bar narrower than 10000 px, until
            // setOffset is called.
            x = 10000;
        }

        public void setOffset(float _x) {

            // At offset 0 this puts the text's left edge at barWidth, so it starts just outside
            // the bar's right edge.
            this.x = textWidth + _x;
        }

        public float getOffset() {

            return this.x;
        }

        @Override
        protected void onDraw(Canvas _canvas) {

            super.onDraw(_canvas);
            _canvas.drawText(text, x, baseline, paint);
        }

        public void setColor(int _color) {

            paint.setColor(_color);
        }

        public void setShadow(int _r,int _dX,int _dY, int _color) {

            paint.setShadowLayer(_r, _dX, _dY, _color);
        }

        public void setText(String _text) {

            this.text = _text;
        }
    }
}
