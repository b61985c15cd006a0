package com.torrobex.sdk;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.torrobex.sdk.pager.PageCallbacks;
import com.torrobex.sdk.util.Logger;
import com.torrobex.sdk.view.ScrollerWithDuration;

import java.lang.reflect.Field;

/**
 * The pager of the splash offers. A touch tells the controller (its auto-slide stops); the page
 * change animation can be given a fixed length.
 */
public class SplashViewPager extends ViewPager {
    private PageCallbacks callbacks = null;
    private ScrollerWithDuration scroller = null;

    public SplashViewPager(Context context, PageCallbacks callbacks) {
        super(context);
        this.callbacks = callbacks;
    }

    /**
     * Every later page change scrolls for this many ms. ViewPager keeps its scroller in a private
     * field, which this replaces once.
     */
    public void setSwipeSpeed(int duration) {
        if (scroller == null) {
            try {
                Field field = ViewPager.class.getDeclaredField("mScroller");
                field.setAccessible(true);
                scroller = new ScrollerWithDuration(getContext(), new DecelerateInterpolator());
                field.set(this, scroller);
            } catch (Exception e) {
                Logger.error(e);
                return;
            }
        }
        scroller.setDuration(duration);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            callbacks.onPause();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            callbacks.onResume();
        }
        return super.dispatchTouchEvent(event);
    }
}
