/*
 * Stands in for the plugin class com.torrobex.sdk.ContentADHelperImpl until the SDK's class loader
 * is ready. The constructor registers with the SdkManager's task queue; when onLoad runs, it
 * builds the plugin instance from the saved Activity and class name and looks up every method it
 * forwards. Before that, destroy and setActive are queued as pending tasks that call themselves
 * again, while the request methods return null and the start, stop and paging calls do nothing.
 */
package com.torrobex.sdk.proxy;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.torrobex.sdk.manager.SdkManager;
import com.torrobex.sdk.utility.SdkLog;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

public class ContentAdHelperProxy extends DexProxy {
    /**
     * Held only until onLoad creates the plugin; it must be an Activity, since it is cast to one
     * there.
     */
    private Context context = null;
    private String pluginClassName = null;

    private Method destroyMethod = null;
    private Method setActiveMethod = null;
    private Method requestAdMethod = null;
    private Method requestAdWithFlagMethod = null;
    private Method requestAdWithSizeMethod = null;
    private Method startMethod = null;
    private Method stopMethod = null;
    private Method pageScrollStateChangedMethod = null;
    private Method pageScrolledMethod = null;
    private Method pageSelectedMethod = null;

    public ContentAdHelperProxy(SdkManager sdkManager, Context context, String pluginClassName) {
        this.context = context;
        this.pluginClassName = pluginClassName;
        bind(sdkManager);
    }

    @Override
    protected boolean onLoad(DexClassLoader loader) {
        try {
            Class<?> clazz = (Class<?>) loader.loadClass("com.torrobex.sdk.ContentADHelperImpl");
            // A non-Activity context throws here; the exception is logged, onLoad returns false
            // and the proxy stays unloaded.
            this.target = clazz.getConstructor(Activity.class, String.class).
                    newInstance((Activity) context, pluginClassName);
            // Dropped once the plugin owns them, so the proxy no longer holds the Activity.
            context = null;
            pluginClassName = null;

            destroyMethod = clazz.getMethod("destroy");
            setActiveMethod = clazz.getMethod("setActive");
            requestAdMethod = clazz.getMethod("requestAD", int.class);
            requestAdWithFlagMethod = clazz.getMethod("requestAD", int.class, boolean.class);
            // Three overloads of requestAD are told apart by their parameter types: (int), (int,
            // boolean) and (int, int, boolean).
            requestAdWithSizeMethod = clazz.getMethod("requestAD", int.class, int.class, boolean.class);
            startMethod = clazz.getMethod("start");
            stopMethod = clazz.getMethod("stop");
            pageScrollStateChangedMethod = clazz.getMethod("onPageScrollStateChanged", int.class);
            pageScrolledMethod = clazz.getMethod("onPageScrolled", int.class, float.class, int.class);
            pageSelectedMethod = clazz.getMethod("onPageSelected", int.class);
            // Reached only when all ten lookups succeed; any missing method makes onLoad return
            // false.
            return true;
        } catch (Exception e) {
            SdkLog.error(e);
        }
        return false;
    }

    public synchronized void destroy() {
        if (destroyMethod == null) {
            // While unloaded, the call is deferred: the task calls destroy again, which reaches
            // the plugin if destroyMethod is bound by then.
            postTask(new DexLoaderManager.PendingTask("ContentADHelperStub-destroy") {
                public void run() {
                    ContentAdHelperProxy.this.destroy();
                }
            });
        } else {
            invoke(destroyMethod);
        }
    }

    public void setActive() {
        if (setActiveMethod == null) {
            postTask(new DexLoaderManager.PendingTask("ContentADHelperStub-setActive") {
                public void run() {
                    ContentAdHelperProxy.this.setActive();
                }
            });
        } else {
            invoke(setActiveMethod);
        }
    }

    /**
     * Returns null until the plugin is loaded, or when the call fails.
     */
    public synchronized View requestAd(int index) {
        return (View) invokeForResultWithArgs(requestAdMethod, new Object[] { index } );
    }

    public synchronized View requestAdWithFlag(int index, boolean autoPlay) {
        return (View) invokeForResultWithArgs(requestAdWithFlagMethod, new Object[] { index, autoPlay } );
    }

    public synchronized View requestAdWithSize(int index, int width, boolean autoPlay) {
        return (View) invokeForResultWithArgs(requestAdWithSizeMethod, new Object[] { index, width, autoPlay } );
    }

    public void start() {
        // Before loading, startMethod is null and invoke does nothing, so this call is dropped
        // rather than queued.
        invoke(startMethod);
    }

    public void stop() {
        invoke(stopMethod);
    }

    public void onPageScrollStateChanged(int state) {
        invokeWithArgs(pageScrollStateChangedMethod, new Object[] { state } );
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        invokeWithArgs(pageScrolledMethod, new Object[] { position, positionOffset, positionOffsetPixels } );
    }

    public void onPageSelected(int position) {
        invokeWithArgs(pageSelectedMethod, new Object[] { position } );
    }
}
