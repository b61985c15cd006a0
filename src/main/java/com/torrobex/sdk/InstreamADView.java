/*
 * Embeds an in-stream ad in a RelativeLayout whose behaviour lives in an InstreamAdViewBridge
 * built around this view. Lifecycle calls (start, onShow, onHide, stop, reset, destroy), property
 * setup and queries all go straight to the bridge. Each query falls back to false, 0 or null when
 * no bridge is present. Background setters are redirected to the bridge instead of the layout.
 * reveal() runs start() then onShow(), engage() runs start() alone, and checkVisibility() hides
 * the ad when no part of the view is on screen.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

import com.torrobex.sdk.manager.SdkManager;
import com.torrobex.sdk.proxy.InstreamAdViewBridge;

public class InstreamADView extends RelativeLayout {
    /**
     * Assigned once in the constructor and never replaced; every method checks it and returns
     * false, 0 or null when it is absent.
     */
    private InstreamAdViewBridge controller = null;

    public InstreamADView(Context context) {
        super(context);
        // The bridge gets this view along with the SdkManager singleton and the Context, so it
        // keeps a reference back to the layout it drives.
        controller = new InstreamAdViewBridge(
                SdkManager.getInstance(context),
                context,
                InstreamADView.this
        );
    }

    public void stop() {
        if(controller != null)
            controller.stop();
    }

    public void start() {
        if(controller != null)
            controller.start();
    }

    public void onShow() {
        if(controller != null)
            controller.onShow();
    }

    public void onHide(){
        // onHide maps to the bridge's hide(), not to a method of the same name.
        if(controller != null)
            controller.hide();
    }

    /**
     * Starts the ad and shows it: its impression counts and a video plays.
     */
    public void reveal() {
        start();
        onShow();
    }

    /**
     * Starts the ad without showing it, while another video in view plays.
     */
    public void engage() {
        start();
    }

    /**
     * A video ad: one of those in view plays at a time.
     */
    public boolean isCandidate() {
        return hasVideoContent();
    }

    /**
     * Hides the ad once it has left the screen.
     */
    public void checkVisibility() {
        // getGlobalVisibleRect returns false when no part of the view is on screen; the new Rect
        // only receives the visible bounds and is then discarded.
        if (!getGlobalVisibleRect(new Rect())) {
            onHide();
        }
    }

    public void initProperties(int place, String placement, String key,
                               Object profile, StreamHelper.TransientProperties props, int bodyWidth, boolean autoPlay) {
        if(controller != null) {
            controller.setProperties(place, placement, key, profile, props,
                    bodyWidth, autoPlay);
        }
    }

    public boolean hasVideoContent() {
        if(controller != null)
            return controller.hasVideoContent();

        return false;
    }

    public int getADID() {
        if(controller != null)
            return controller.getAdId();

        return 0;
    }

    public StreamHelper.TransientProperties getProps() {
        if(controller != null)
            return controller.getProperties();

        return null;
    }

    public long getLeastUsedTime() {
        if(controller != null)
            return controller.getLeastUsedTime();

        return 0;
    }

    public void touch() {
        if(controller != null)
            controller.touch();
    }

    public String getKey() {
        if(controller != null)
            return controller.getKey();

        return null;
    }

    public boolean isMatchPageKey(String key, int position) {
        if(controller != null)
           return controller.isMatchPageKey(key, position);

        return false;
    }

    public boolean isVisible(String key, int first, int last) {
        if(controller != null)
            return controller.isVisible(key, first, last);

        return false;
    }

    public void reset() {
        if(controller != null)
            controller.reset();
    }

    @Override
    public void setBackgroundColor(int color) {
        // Sent to the bridge without calling super, so this call does not change the layout's own
        // background.
        if(controller != null)
            controller.setBackgroundColor(color);
    }

    /**
     * Left empty: setBackground is neither applied to the layout nor forwarded, unlike the other
     * background setters.
     */
    @Override
    public void setBackground(Drawable background) {

    }

    @Override
    public void setBackgroundDrawable(Drawable d) {
        if(controller != null)
            controller.setBackgroundDrawable(d);
    }

    @Override
    public void setBackgroundResource(int resid) {
        if(controller != null)
            controller.setBackgroundResource(resid);
    }

    public void destroy() {
        if(controller != null)
            controller.destroy();
    }
}
