package com.torrobex.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

import com.torrobex.sdk.manager.SdkManager;
import com.torrobex.sdk.proxy.InstreamAdViewBridge;

/**
 * Every public method forwards to the bridge. With no controller, each does nothing or returns
 * false, 0 or null.
 */
public class InstreamADView extends RelativeLayout {
    private InstreamAdViewBridge controller = null;

    public InstreamADView(Context context) {
        super(context);
        // The bridge is handed this view, so it is created only after the RelativeLayout
        // constructor has finished.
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
        if(controller != null)
            controller.hide();
    }

    /**
     * Arguments pass to the controller's setProperties unchanged and in the same order.
     */
    public void initProperties(int aid, String intwId, String order,
                               Object viewable, StreamHelper.TransientProperties props, int parts, boolean needDelay) {
        if(controller != null) {
            controller.setProperties(aid, intwId, order, viewable, props,
                    parts, needDelay);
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

    /**
     * Without a controller, no page key matches.
     */
    public boolean isMatchPageKey(String tagKey, int pageIndex) {
        if(controller != null)
           return controller.isMatchPageKey(tagKey, pageIndex);

        return false;
    }

    public boolean isVisible(String tagKey, int pageIndex, int parts) {
        if(controller != null)
            return controller.isVisible(tagKey, pageIndex, parts);

        return false;
    }

    public void reset() {
        if(controller != null)
            controller.reset();
    }

    /**
     * Background colour, drawable and resource requests go to the controller instead of this
     * layout's own background.
     */
    @Override
    public void setBackgroundColor(int color) {
        if(controller != null)
            controller.setBackgroundColor(color);
    }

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

    /**
     * After destroy, calls still reach the same controller, because nothing here clears it.
     */
    public void destroy() {
        if(controller != null)
            controller.destroy();
    }
}
