package com.torrobex.sdk;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.torrobex.sdk.splash.SplashLoadingActivity;

import java.lang.ref.WeakReference;

/**
 * The splash screen. With offers ("PROFILES", "PLACEMENTS" and the card's "FORMAT") it shows them
 * through SplashAdActivityImpl (which sizes the window to "WIDTH" and "HEIGHT" when above 0);
 * without, it waits for the ad list through SplashLoadingActivity.
 */
public class SplashAdActivity extends FragmentActivity {

    /**
     * The part that does the work; it gets the activity's lifecycle.
     */
    public interface IAdActivity {
        void onCreate(Bundle savedInstanceState);

        void onStart();

        void onResume();

        void onPause();

        void onDestroy();

        void onBackPressed();

        void onSaveInstanceState(Bundle savedState);
    }

    private static WeakReference<SplashAdActivity> shown = new WeakReference<SplashAdActivity>(null);

    private IAdActivity impl = null;

    /**
     * The splash on screen, or null.
     */
    static SplashAdActivity getShown() {
        return shown.get();
    }

    public IAdActivity getImpl() {
        return impl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent().hasExtra("PROFILES")) {
            impl = new SplashAdActivityImpl(this);
        } else {
            impl = new SplashLoadingActivity(this);
        }
        shown = new WeakReference<SplashAdActivity>(this);
        super.onCreate(savedInstanceState);
        impl.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        impl.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        impl.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        impl.onPause();
    }

    @Override
    protected void onDestroy() {
        if (shown.get() == this) {
            shown.clear();
        }
        impl.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        impl.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        impl.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }
}
