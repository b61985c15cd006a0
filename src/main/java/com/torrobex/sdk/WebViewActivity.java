/*
 * Relays an activity's lifecycle, configuration and back-press callbacks to an ActivityProxy bound
 * to a web view implementation class name. Most calls reach the framework first and the proxy
 * second. In destroy and state saving the proxy runs first. Resume and pause are also reported to
 * I2WAPI between the two calls.
 */
package com.torrobex.sdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.torrobex.sdk.proxy.ActivityProxy;
import com.torrobex.sdk.manager.SdkManager;

/**
 * Activity that hosts the SDK's web view implementation.
 */
public class WebViewActivity extends Activity
{
    private ActivityProxy impl = null;

    public WebViewActivity()
    {
        // Created in the constructor, so the proxy exists before onCreate; unlike in the
        // interstitial activity, onDestroy here keeps the reference.
        impl = new ActivityProxy(
            SdkManager.getInstance(this), this, "com.torrobex.sdk.WebViewImpl"
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (impl != null) {
            impl.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        I2WAPI.onActivityResume(this);
        if (impl != null) {
            impl.onResume();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        I2WAPI.onActivityPause(this);
        if (impl != null) {
            impl.onPause();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (impl != null) {
            impl.onStop();
        }
    }

    @Override
    protected void onDestroy()
    {
        if (impl != null) {
            // The proxy is shut down while the activity has not yet run its own destroy step.
            impl.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The proxy writes its state into outState before the framework adds its own.
        if (impl != null) {
            impl.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        impl.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed()
    {
        // isLoaded picks the route for each press, so one Activity type serves both before and
        // after the implementation is ready.
        if (impl != null && impl.isLoaded()) {
            // Default back handling runs only when no implementation is in to take the press.
            impl.onBackPressed();
        }
        else {
            super.onBackPressed();
        }
    }
}
