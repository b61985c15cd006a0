package com.torrobex.sdk;

import android.content.Context;

import com.torrobex.sdk.manager.SdkManager;
import com.torrobex.sdk.proxy.SplashAdProxy;

import java.util.ArrayList;

/**
 * The splash ad an app gets from the splash requests. The core builds it for the kind of splash
 * asked for; every call goes to SplashAdProxy.
 */
public class SplashAD {

    /**
     * Told when the splash has closed.
     */
    public interface SplashAdListener {
        public void onClosed();
    }

    private SplashAdProxy helper = null;

    public SplashAD(Context context, ActivityType type) {
        helper = new SplashAdProxy(SdkManager.getInstance(context), context, type);
    }

    /**
     * The offers the request picked, each with the placement it is shown for.
     */
    public void setup(ArrayList<Object> profiles, String placement, String[] placements) {
        helper.setup(profiles, placement, placements);
    }

    /**
     * The one offer of a single-offer request.
     */
    public void setup(Object profile, String placement, String key, boolean fullScreen) {
        helper.setup(profile, placement, key, fullScreen);
    }

    /**
     * The request has nothing to show.
     */
    public void setLoadFailed() {
        helper.setLoadFailed();
    }

    public void setListener(SplashAdListener listener) {
        helper.setListener(listener);
    }

    public void show() {
        helper.show();
    }

    public void close(Context context) {
        helper.close(context);
    }

    public void release() {
        helper.release();
    }
}
