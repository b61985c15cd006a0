/*
 * Hosts an interstitial ad by relaying each lifecycle, configuration, back-press and new-intent
 * callback to an ActivityProxy. The proxy is built from the SdkManager, this activity and an
 * implementation class name. It is created in the constructor, so it exists before any callback
 * runs. onDestroy clears it, and the null checks stop later callbacks from reaching it. Resume and
 * pause are also reported to I2WAPI, after the framework call and before the proxy call.
 */
package com.torrobex.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.torrobex.sdk.proxy.ActivityProxy;
import com.torrobex.sdk.manager.SdkManager;

public class InterstitialAdActivity extends FragmentActivity
{
    private ActivityProxy impl = null;

    public InterstitialAdActivity()
    {
        // The string names the implementation class the proxy works with; SdkManager.getInstance
        // is given this activity as its argument.
        impl = new ActivityProxy(SdkManager.getInstance(this), this, "com.torrobex.sdk.SplashAdActivityImpl");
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
        // The proxy is shut down before the framework's own destroy step runs.
        if (impl != null) {
            impl.onDestroy();
            /**
             * Drop the reference so the activity is not leaked.
             */
            impl = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The proxy writes its entries into outState before the framework saves into the same
        // bundle.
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
        // When the implementation is in, the default back handling (finishing the activity) is
        // skipped and left to it.
        if (impl != null && impl.isLoaded()) {
            impl.onBackPressed();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // New intents are passed on only in this activity; the web view activity has no such
        // override.
        if (impl != null) {
            impl.onNewIntent(intent);
        }
    }

}
