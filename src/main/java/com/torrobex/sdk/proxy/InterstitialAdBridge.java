/*
 * Wraps an interstitial ad object built from a class in a separately loaded dex, and resolves its
 * methods by reflection in onLoad. Calls to setAdListener, loadAd and setAutoCloseWhenEngaged made
 * before their method is resolved are posted as pending tasks that call the same bridge method
 * again later. Calls to show, showWithSize, close and hasVideoContent go straight to the invoke
 * helpers. The context given to the constructor is passed to the target constructor and later to
 * close, which clears it.
 */
package com.torrobex.sdk.proxy;

import android.content.Context;

import com.torrobex.sdk.InterstitialAd;
import com.torrobex.sdk.manager.SdkManager;
import com.torrobex.sdk.utility.SdkLog;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Wraps one loaded instance per placement. Listener, load and auto-close settings are queued until
 * loading finishes; show, close and queries are not.
 */
public class InterstitialAdBridge extends AdProxy {
    /**
     * Each of these fields stays null until onLoad resolves it. The three queuing methods test
     * their own field to choose between posting a task and calling the target.
     */
    private Method loadAdMethod = null;
    private Method showMethod = null;
    private Method showWithSizeMethod = null;
    private Method setAdListenerMethod = null;
    private Method destroyMethod = null;
    private Method setAutoCloseWhenEngagedMethod = null;
    private Method closeMethod = null;
    private Method hasVideoContentMethod = null;

    public InterstitialAdBridge(SdkManager sdkManager, Context context, String placement) {
        this.context = context;
        // The placement is held in pluginClassName until onLoad passes it to the constructor.
        this.pluginClassName = placement;
        this.bind(sdkManager);
    }

    @Override
    protected boolean onLoad(DexClassLoader classLoader) {
        try {
            Class clz = classLoader.loadClass("com.torrobex.sdk.InterstitialAdImpl");
            Constructor constructor = clz.getConstructor(Context.class, String.class);
            // The placement is handed to the target's constructor and then cleared. If any lookup
            // after this line fails, target stays assigned while onLoad returns false.
            this.target = constructor.newInstance(this.context, this.pluginClassName);
            this.pluginClassName = null;
            this.setAdListenerMethod = clz.getMethod("setAdListener", InterstitialAd.__InterstitialAdListener.class);
            this.loadAdMethod = clz.getMethod("loadAd", long.class);
            this.showMethod = clz.getMethod("show");
            // show is looked up twice. The (int, int) parameter list selects the sized overload,
            // and the line above selects the no-argument one.
            this.showWithSizeMethod = clz.getMethod("show", int.class, int.class);
            this.destroyMethod = clz.getMethod("destroy");
            this.closeMethod = clz.getMethod("close", Context.class);
            this.setAutoCloseWhenEngagedMethod = clz.getMethod("setAutoCloseWhenEngaged", boolean.class);
            this.hasVideoContentMethod = clz.getMethod("hasVideoContent");

            this.bindMethods(clz);
            // setActive is reached only if every lookup and bindMethods succeeded.
            this.setActive(true);
            return true;
        } catch (Exception e) {
            SdkLog.error(e);
        }
        return false;
    }

    public synchronized void setAdListener(final InterstitialAd.__InterstitialAdListener listener) {
        if (this.setAdListenerMethod == null) {
            // The task calls this synchronized method again, so it re-checks the field. It calls
            // the target if onLoad has resolved the method by then, and queues itself again if
            // not.
            this.postTask(new DexLoaderManager.PendingTask("SET_INTERSTITIAL_AD_LISTENER") {
                @Override
                public void run() {
                    setAdListener(listener);
                }
            });
        } else {
            this.invokeWithArgs(setAdListenerMethod, new Object[]{listener});
        }
    }

    public synchronized void loadAd(final long timeout) {
        if (this.loadAdMethod == null) {
            // Unlike setAdListener, this task uses the unnamed constructor. The timeout is
            // captured and replayed unchanged.
            this.postTask(new DexLoaderManager.PendingTask() {

                @Override
                public void run() {
                    loadAd(timeout);
                }
            });
        } else {
            this.invokeWithArgs(this.loadAdMethod, new Object[]{timeout});
        }
    }

    public synchronized void setAutoCloseWhenEngaged(final boolean enable) {
        if (this.setAutoCloseWhenEngagedMethod == null) {
            this.postTask(new DexLoaderManager.PendingTask() {
                @Override
                public void run() {
                    setAutoCloseWhenEngaged(enable);
                }
            });
        } else {
            this.invokeWithArgs(this.setAutoCloseWhenEngagedMethod, new Object[]{enable});
        }
    }

    /**
     * Not queued: goes straight to invoke, unlike loadAd.
     */
    public synchronized void show() {
        this.invoke(this.showMethod);
    }

    public synchronized void showWithSize(int screenWidth, int screenHeight) {
        this.invokeWithArgs(this.showWithSizeMethod, new Object[]{screenWidth, screenHeight});
    }

    @Override
    public synchronized void reset() {
        // The target's destroy runs before the parent reset. An exception from the parent reset is
        // logged, not thrown.
        this.invoke(this.destroyMethod);
        try {
            super.reset();
        } catch (Exception e) {
            SdkLog.error(e);
        }
    }

    public synchronized void close() {
        // close passes the stored context, then drops the reference, so any later close passes
        // null as the context argument.
        this.invokeWithArgs(this.closeMethod, new Object[]{this.context});
        this.context = null;
    }

    public synchronized boolean hasVideoContent() {
        // The cast unboxes the result of invokeForResult directly into a primitive boolean, with
        // no fallback value applied.
        return (Boolean) invokeForResult(hasVideoContentMethod);
    }
}
