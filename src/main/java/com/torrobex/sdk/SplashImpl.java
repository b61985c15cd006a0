package com.torrobex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.prefetch.AdManager;

import java.util.ArrayList;

/**
 * The core's side of a SplashAD (SplashAdProxy loads it by name): the offers a splash request
 * picked, shown in SplashAdActivity. A show asked for before the request is answered waits for
 * the answer; a splash with nothing to show tells its listener it closed at once.
 */
public class SplashImpl {
    private Context context = null;
    private ActivityType type = null;
    private SplashAD.SplashAdListener listener = null;
    private ArrayList<ADProfile> profiles = null;
    private String[] placements = null;
    private boolean loadFailed = false;
    private boolean showPending = false;
    private int width = 0;
    private int height = 0;

    public SplashImpl(Context context, ActivityType type) {
        this.context = context;
        this.type = type;
    }

    public synchronized void setListener(SplashAD.SplashAdListener listener) {
        this.listener = listener;
    }

    /**
     * The offers, each with the placement it is shown for; the first answer of a request counts.
     */
    public synchronized void setup(ArrayList profiles, String placement, String[] placements) {
        if (loadFailed || this.profiles != null) {
            return;
        }
        this.profiles = new ArrayList<ADProfile>();
        for (Object profile : profiles) {
            this.profiles.add((ADProfile) profile);
        }
        this.placements = placements;
        if (showPending) {
            start();
        }
    }

    /**
     * A single offer; the request's key and full-screen flag take no part in the splash.
     */
    public synchronized void setup(Object profile, String placement, String key, boolean fullScreen) {
        ArrayList<Object> one = new ArrayList<Object>();
        one.add(profile);
        setup(one, placement, new String[] {placement});
    }

    public synchronized void setLoadFailed() {
        if (loadFailed || profiles != null) {
            return;
        }
        loadFailed = true;
        if (showPending) {
            start();
        }
    }

    public void show() {
        show(0, 0);
    }

    /**
     * Shows the splash in a window of the given size; 0 fills the screen.
     */
    public synchronized void show(int width, int height) {
        this.width = width;
        this.height = height;
        showPending = true;
        if (loadFailed || profiles != null) {
            start();
        }
    }

    private void start() {
        showPending = false;
        if (loadFailed) {
            final SplashAD.SplashAdListener listener = this.listener;
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onClosed();
                    }
                });
            }
            return;
        }
        // the splash guard time runs from now
        I2WAPI.setOpenSplashLastViewTime(context, System.currentTimeMillis());
        AdManager.getInstance(context).setSplashListener(listener);
        Intent intent = new Intent(context, SplashAdActivity.class);
        intent.putParcelableArrayListExtra("PROFILES", profiles);
        intent.putExtra("PLACEMENTS", placements);
        intent.putExtra("FORMAT", type == ActivityType.SINGLE_OFFER ? AdFormat.SPLASH : AdFormat.MULTIOFFER);
        intent.putExtra("WIDTH", width);
        intent.putExtra("HEIGHT", height);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Closes the splash on screen as Back does.
     */
    public void close(Context context) {
        SplashAdActivity shown = SplashAdActivity.getShown();
        if (shown != null) {
            shown.getImpl().onBackPressed();
        }
    }

    /**
     * A released splash shows nothing and tells no one.
     */
    public synchronized void release() {
        listener = null;
        profiles = null;
        loadFailed = true;
        showPending = false;
    }
}
