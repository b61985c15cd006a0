/*
 * Stands in for an activity whose real implementation is a class loaded at run time. Once the
 * module is ready, onModuleLoaded constructs that class through its Activity constructor and looks
 * up one public method per forwarded callback. Each callback here then invokes the matching method
 * on that delegate. A callback that arrives while its Method is still null is not forwarded; it is
 * wrapped in a NamedTask, labelled with the class name, that repeats the same call. The callback
 * methods are synchronized on the proxy, so a forward never interleaves with onDestroy clearing
 * the fields.
 */
package com.torrobex.sdk.bridge;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.torrobex.sdk.bridge.SdkLoader.NamedTask;
import com.torrobex.sdk.core.SdkManager;
import com.torrobex.sdk.utility.SdkLog;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class ActivityProxy extends RemoteModule {

    /**
     * Held only until the delegate is constructed with it; onModuleLoaded then clears it.
     */
    private Activity activity = null;
    /**
     * Binary name of the class to load, and also the prefix of each posted task's name.
     */
    private String className = null;
    private Object delegate = null;

    /**
     * Null until onModuleLoaded finds the method, and again after onDestroy; a null value is what
     * makes a callback post a task instead of forwarding.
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

    public ActivityProxy(SdkManager sdkManager, Activity activity, String className) {
        this.activity = activity;
        this.className = className;
        this.bindTo(sdkManager);
    }

    @Override
    protected boolean onModuleLoaded(DexClassLoader loader) {
        boolean ok = true;
        try {
            // Any failure here (class absent, no Activity constructor, a method missing) is caught
            // below, logged and reported as false; fields assigned before the failure keep their
            // values.
            final Class<?> actClass = loader.loadClass(this.className);
            Constructor<?> ctor = actClass.getConstructor(Activity.class);
            this.delegate = ctor.newInstance(this.activity);
            // The delegate now holds the activity, so the proxy drops its own reference.
            this.activity = null;

            // getMethod finds only public methods, inherited ones included, so each callback must
            // be public on the loaded class with exactly these parameter types.
            this.onCreateMethod = actClass.getMethod("onCreate", Bundle.class);
            this.onResumeMethod = actClass.getMethod("onResume");
            this.onPauseMethod = actClass.getMethod("onPause");
            this.onStopMethod = actClass.getMethod("onStop");
            this.onDestroyMethod = actClass.getMethod("onDestroy");
            this.onSaveInstanceStateMethod = actClass.getMethod("onSaveInstanceState", Bundle.class);
            this.onConfigurationChangedMethod = actClass.getMethod("onConfigurationChanged", Configuration.class);
            this.onBackPressedMethod = actClass.getMethod("onBackPressed");
            this.onNewIntentMethod = actClass.getMethod("onNewIntent", Intent.class);
        } catch (Exception e) {
            SdkLog.error(e);
            ok = false;
        }
        return ok;
    }

    public synchronized void onCreate(final Bundle savedInstanceState) {
        if (this.onCreateMethod == null) {
            // Example: a host calling onCreate before loading posts a task named className +
            // "ON_CREATE". When that task runs, this method runs again and either invokes the
            // method it has found or posts once more.
            this.postTask(new NamedTask(this.className + "ON_CREATE") {
                @Override
                public void run() {
                    ActivityProxy.this.onCreate(savedInstanceState);
                }
            });
            return;
        }

        try {
            // Reflection errors, including an exception thrown inside the delegate's own onCreate
            // (wrapped as InvocationTargetException), are logged and not passed to the caller.
            this.onCreateMethod.invoke(this.delegate, savedInstanceState);
        } catch (Exception e) {
            SdkLog.error(e);
        }
    }

    public synchronized void onResume() {
        if (this.onResumeMethod == null) {
            this.postTask(new NamedTask(this.className + "ON_RESUME") {
                @Override
                public void run() {
                    ActivityProxy.this.onResume();
                }
            });
            return;
        }

        try {
            this.onResumeMethod.invoke(this.delegate);
        } catch (Exception e) {
            SdkLog.error(e);
        }
    }

    public synchronized void onPause() {
        if (this.onPauseMethod == null) {
            this.postTask(new NamedTask(this.className + "ON_PAUSE") {
                @Override
                public void run() {
                    ActivityProxy.this.onPause();
                }
            });
            return;
        }

        try {
            this.onPauseMethod.invoke(this.delegate);
        } catch (Exception e) {
            SdkLog.error(e);
        }
    }

    public synchronized void onStop() {
        if (this.onStopMethod == null) {
            this.postTask(new NamedTask(this.className + "ON_STOP") {
                @Override
                public void run() {
                    ActivityProxy.this.onStop();
                }
            });
            return;
        }

        try {
            this.onStopMethod.invoke(this.delegate);
        } catch (Exception e) {
            SdkLog.error(e);
        }
    }

    public synchronized void onDestroy() {
        if (this.onDestroyMethod == null) {
            this.postTask(new NamedTask(this.className + "ON_DESTROY") {
                @Override
                public void run() {
                    ActivityProxy.this.onDestroy();
                }
            });
            return;
        }

        try {
            this.onDestroyMethod.invoke(this.delegate);
        } catch (Exception e) {
            SdkLog.error(e);
        }

        // Clearing the methods and the delegate after the delegate's onDestroy means later
        // callbacks find null methods and go to postTask instead of reaching the destroyed
        // delegate.
        this.onCreateMethod = null;
        this.onResumeMethod = null;
        this.onPauseMethod = null;
        this.onStopMethod = null;
        this.onDestroyMethod = null;
        this.onSaveInstanceStateMethod = null;
        this.onConfigurationChangedMethod = null;
        this.onBackPressedMethod = null;
        this.onNewIntentMethod = null;

        this.delegate = null;
        this.activity = null;
    }

    public synchronized void onSaveInstanceState(final Bundle savedInstanceState) {
        if (this.onSaveInstanceStateMethod == null) {
            this.postTask(new NamedTask(this.className + "ON_DESTROY") {
                @Override
                public void run() {
                    ActivityProxy.this.onSaveInstanceState(savedInstanceState);
                }
            });
            return;
        }

        try {
            this.onSaveInstanceStateMethod.invoke(this.delegate, savedInstanceState);
        } catch (Exception e) {
            SdkLog.error(e);
        }
    }

    public synchronized void onConfigurationChanged(final Configuration newConfig) {
        if (this.onConfigurationChangedMethod == null) {
            this.postTask(new NamedTask(this.className + "ON_CONFIGURATION_CHANGED") {
                @Override
                public void run() {
                    ActivityProxy.this.onConfigurationChanged(newConfig);
                }
            });
            return;
        }

        try {
            this.onConfigurationChangedMethod.invoke(this.delegate, newConfig);
        } catch (Exception e) {
            SdkLog.error(e);
        }
    }

    public synchronized void onBackPressed() {
        if (this.onBackPressedMethod == null) {
            this.postTask(new NamedTask(this.className + "ON_BACK_PRESSED") {
                @Override
                public void run() {
                    ActivityProxy.this.onBackPressed();
                }
            });
            return;
        }

        try {
            this.onBackPressedMethod.invoke(this.delegate);
        } catch (Exception e) {
            SdkLog.error(e);
        }
    }

    public synchronized void onNewIntent(final Intent intent) {
        if (this.onNewIntentMethod == null) {
            this.postTask(new NamedTask(this.className + "ON_NEW_INTENT") {
                @Override
                public void run() {
                    ActivityProxy.this.onNewIntent(intent);
                }
            });
            return;
        }

        try {
            this.onNewIntentMethod.invoke(this.delegate, intent);
        } catch (Exception e) {
            SdkLog.error(e);
        }
    }
}
