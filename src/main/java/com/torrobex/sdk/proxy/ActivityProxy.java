/*
 * Stands in for a plugin activity class loaded through DexProxy's class loader, forwarding each
 * lifecycle callback to it by reflection. The constructor stores the activity and class name, then
 * bind hands the proxy to DexProxy, whose onLoad builds the plugin instance and resolves its
 * methods. Until a callback's method is resolved, the call is posted as a pending task that
 * re-enters the same public method, so it is forwarded once loading has finished or queued again
 * if not. Every callback except getMultiOfferDelegate holds the proxy's lock.
 */
package com.torrobex.sdk.proxy;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.torrobex.sdk.I2WAdEventDelegate;
import com.torrobex.sdk.manager.SdkManager;
import com.torrobex.sdk.utility.SdkLog;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

public class ActivityProxy extends DexProxy {
    /**
     * Held only until the plugin instance is constructed, then nulled.
     */
    private Activity activity = null;
    /**
     * Also prefixes pending task names, e.g. "FooON_RESUME" for a class named Foo.
     */
    private String pluginClassName = null;

    /**
     * Assigned in onLoad; a null method means its calls are still queued.
     */
    private Method onCreateMethod = null;
    private Method onResumeMethod = null;
    private Method onPauseMethod = null;
    private Method onStopMethod = null;
    private Method onDestroyMethod = null;
    private Method onSaveInstanceStateMethod = null;
    private Method onConfigurationChangedMethod = null;
    private Method onBackPressedMethod = null;
    private Method onNewIntentMethod = null;
    private Method getMultiOfferDelegateMethod = null;

    public ActivityProxy(SdkManager sdkManager, Activity activity, String pluginClassName) {
        this.activity = activity;
        this.pluginClassName = pluginClassName;
        // Both fields must be set first because onLoad reads them.
        bind(sdkManager);
    }

    @Override
    protected boolean onLoad(DexClassLoader loader) {
        try {
            Class<?> clazz = (Class<?>) loader.loadClass(pluginClassName);
            // The plugin class needs a public constructor taking an Activity.
            this.target = clazz.getConstructor(Activity.class).newInstance(activity);
            activity = null;

            // Lookups run in order; if one throws, the rest stay null and their callbacks keep
            // being queued, while target and the methods already found are live.
            onCreateMethod = clazz.getMethod("onCreate", Bundle.class);
            onResumeMethod = clazz.getMethod("onResume");
            onPauseMethod = clazz.getMethod("onPause");
            onStopMethod = clazz.getMethod("onStop");
            onDestroyMethod = clazz.getMethod("onDestroy");
            onSaveInstanceStateMethod = clazz.getMethod("onSaveInstanceState", Bundle.class);
            onConfigurationChangedMethod = clazz.getMethod("onConfigurationChanged",
                    Configuration.class);
            onBackPressedMethod = clazz.getMethod("onBackPressed");
            onNewIntentMethod = clazz.getMethod("onNewIntent", Intent.class);
            try {
                // Optional: a missing method or a linkage Error leaves it null without failing the
                // load.
                getMultiOfferDelegateMethod = clazz.getMethod("getMultiOfferDelegate");
            } catch (Error | NoSuchMethodException e) {}
            return true;
        } catch (Exception e) {
            SdkLog.error(e);
        }
        // Any failure is logged and reported as false to DexProxy.
        return false;
    }

    public synchronized void onCreate(final Bundle savedInstanceState) {
        // Not loaded yet, so the call is deferred under a name built from the class name and
        // event.
        if (onCreateMethod == null) {
            postTask(new DexLoaderManager.PendingTask( new StringBuilder(String.valueOf(pluginClassName))
                    .append("ON_CREATE")
                    .toString()) {
                public void run() {
                    // Re-enters through the synchronized public method, so it either forwards or
                    // re-queues.
                    ActivityProxy.this.onCreate(savedInstanceState);
                }
            });
        } else {
            // The bundle goes as the single reflective argument.
            invokeWithArgs(onCreateMethod, new Object[] { savedInstanceState } );
        }
    }

    public synchronized void onResume() {
        if (onResumeMethod == null) {
            postTask(new DexLoaderManager.PendingTask( new StringBuilder(String.valueOf(pluginClassName))
                    .append("ON_RESUME")
                    .toString()) {
                public void run() {
                    ActivityProxy.this.onResume();
                }
            });
        } else {
            // Forwarded with no arguments once resolved.
            invoke(onResumeMethod);
        }
    }

    public synchronized void onPause() {
        if (onPauseMethod == null) {
            postTask(new DexLoaderManager.PendingTask( new StringBuilder(String.valueOf(pluginClassName))
                    .append("ON_PAUSE")
                    .toString()) {
                public void run() {
                    ActivityProxy.this.onPause();
                }
            });
        } else {
            // Same deferral pattern as onResume; only the task name differs.
            invoke(onPauseMethod);
        }
    }

    public synchronized void onStop() {
        if (onStopMethod == null) {
            postTask(new DexLoaderManager.PendingTask( new StringBuilder(String.valueOf(pluginClassName))
                    .append("ON_STOP")
                    .toString()) {
                public void run() {
                    ActivityProxy.this.onStop();
                }
            });
        } else {
            invoke(onStopMethod);
        }
    }

    public synchronized void onDestroy() {
        if (onDestroyMethod == null) {
            postTask(new DexLoaderManager.PendingTask( new StringBuilder(String.valueOf(pluginClassName))
                    .append("ON_DESTROY")
                    .toString()) {
                public void run() {
                    ActivityProxy.this.onDestroy();
                }
            });
        } else {
            invoke(onDestroyMethod);
        }
    }

    public synchronized void onSaveInstanceState(final Bundle outState) {
        if (onSaveInstanceStateMethod == null) {
            // The captured outState bundle is the one handed to the plugin when the task replays.
            postTask(new DexLoaderManager.PendingTask( new StringBuilder(String.valueOf(pluginClassName))
                    .append("ON_SAVE")
                    .toString()) {
                public void run() {
                    ActivityProxy.this.onSaveInstanceState(outState);
                }
            });
        } else {
            invokeWithArgs(onSaveInstanceStateMethod, new Object[] { outState } );
        }
    }

    public synchronized void onConfigurationChanged(final Configuration newConfig) {
        if (onConfigurationChangedMethod == null) {
            // The configuration captured at call time is replayed, not the current one.
            postTask(new DexLoaderManager.PendingTask( new StringBuilder(String.valueOf(pluginClassName))
                    .append("ON_CONFIGURATION_CHANGED")
                    .toString()) {
                public void run() {
                    ActivityProxy.this.onConfigurationChanged(newConfig);
                }
            });
        } else {
            invokeWithArgs(onConfigurationChangedMethod, new Object[] { newConfig } );
        }
    }

    /**
     * Whether the implementation is in, so that calls reach it rather than wait for it.
     */
    public synchronized boolean isLoaded() {
        // onBackPressed is resolved after onCreate through onConfigurationChanged, so true means
        // those are all in; onNewIntent and the optional delegate may still be null.
        return onBackPressedMethod != null;
    }

    public synchronized void onBackPressed() {
        if (onBackPressedMethod == null) {
            postTask(new DexLoaderManager.PendingTask( new StringBuilder(String.valueOf(pluginClassName))
                    .append("ON_BACK_PRESSED")
                    .toString()) {
                public void run() {
                    ActivityProxy.this.onBackPressed();
                }
            });
        } else {
            invoke(onBackPressedMethod);
        }
    }

    public synchronized void onNewIntent(final Intent intent) {
        if (onNewIntentMethod == null) {
            // The intent captured here is replayed later if loading is still pending.
            postTask(new DexLoaderManager.PendingTask( new StringBuilder(String.valueOf(pluginClassName))
                    .append("ON_NEW_INTENT")
                    .toString()) {
                public void run() {
                    ActivityProxy.this.onNewIntent(intent);
                }
            });
        } else {
            invokeWithArgs(onNewIntentMethod, new Object[] { intent } );
        }
    }

    public I2WAdEventDelegate getMultiOfferDelegate() {
        // Not queued and not synchronized: before loading, or when the plugin lacks the method,
        // invokeForResult gets a null method.
        return (I2WAdEventDelegate) invokeForResult(getMultiOfferDelegateMethod);
    }
}
