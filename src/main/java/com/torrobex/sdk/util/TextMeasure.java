package com.torrobex.sdk.util;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class TextMeasure {

    /**
     * Width in pixels of text drawn with the view's paint.
     */
    public static int measure(TextView view, String text) {
        return (int) Math.ceil(view.getPaint().measureText(text == null ? "" : text));
    }

    /**
     * Shows pressed while a finger is down and normal otherwise. The image is swapped on an
     * ImageView that shows one, else the background. Touches are not consumed, so clicks still
     * fire.
     */
    public static View.OnTouchListener createTouchListener(final Drawable pressed, final Drawable normal) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                Drawable d = null;
                if (action == MotionEvent.ACTION_DOWN) {
                    d = pressed;
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    d = normal;
                }
                if (d != null) {
                    if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
                        ((ImageView) v).setImageDrawable(d);
                    } else {
                        v.setBackgroundDrawable(d);
                    }
                }
                return false;
            }
        };
    }
}
