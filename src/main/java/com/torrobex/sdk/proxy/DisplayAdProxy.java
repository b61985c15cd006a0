/*
 * Stands in for a display ad implementation loaded from a dex. onLoad builds it from the Activity
 * and plugin class name, which the constructor stores in fields inherited from AdProxy. A setter
 * or loadAd that arrives before its Method is looked up is wrapped in a PendingTask and given to
 * postTask. Each such task calls the same proxy method again, which forwards once the Method is
 * set. Playback controls and getters use the base helpers directly without queueing. bindMethods
 * and setActive(true) run only after every lookup succeeds.
 */
package com.torrobex.sdk.proxy;

import android.app.Activity;
import android.view.View;

import com.torrobex.sdk.__AdListener;
import com.torrobex.sdk.manager.SdkManager;
import com.torrobex.sdk.utility.SdkLog;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Forwards to com.torrobex.sdk.DisplayAdImpl; context and pluginClassName are inherited from
 * AdProxy.
 */
public class DisplayAdProxy extends AdProxy {

    private Method setPlaceMethod = null;
    private Method setWidthMethod = null;
    private Method getViewMethod = null;
    private Method loadAdMethod = null;
    private Method setAdListenerMethod = null;
    private Method setAutoplayMethod = null;
    private Method playMethod = null;
    private Method stopMethod = null;
    private Method muteMethod = null;
    private Method unmuteMethod = null;
    private Method isMuteMethod = null;
    private Method destroyMethod = null;
    private Method hasVideoContentMethod = null;

    public DisplayAdProxy(SdkManager sdkManager, Activity activity, String pluginClassName) {
        super();

        // Set from the Activity parameter, which the (Activity, String) constructor looked up in
        // onLoad needs at run time.
        this.context = activity;
        this.pluginClassName = pluginClassName;

        this.bind(sdkManager);
    }

    @Override
    protected boolean onLoad(DexClassLoader classLoader) {
        try {
            Class<?> clazz = classLoader.loadClass("com.torrobex.sdk.DisplayAdImpl");
            Constructor<?> ctor = clazz.getConstructor(Activity.class, String.class);

            // Unlike the other proxies, context is not cleared after construction.
            this.target = ctor.newInstance(this.context, this.pluginClassName);

            setPlaceMethod = clazz.getMethod("setPlace", int.class);
            setWidthMethod = clazz.getMethod("setWidth", int.class);
            getViewMethod = clazz.getMethod("getView");
            loadAdMethod = clazz.getMethod("loadAd", long.class);
            setAdListenerMethod = clazz.getMethod("setAdListener", __AdListener.class);
            setAutoplayMethod = clazz.getMethod("setAutoplay", boolean.class);
            playMethod = clazz.getMethod("play");
            stopMethod = clazz.getMethod("stop");
            muteMethod = clazz.getMethod("mute");
            unmuteMethod = clazz.getMethod("unmute");
            isMuteMethod = clazz.getMethod("isMute");
            destroyMethod = clazz.getMethod("destroy");
            hasVideoContentMethod = clazz.getMethod("hasVideoContent");

            // Reached only when all thirteen lookups above succeeded, since any throw jumps
            // straight to the catch.
            this.bindMethods(clazz);
            this.setActive(true);
        } catch (Exception e) {
            SdkLog.error(e);
            return false;
        }

        return true;
    }

    public void setAdListener(final __AdListener adListener) {
        // Until the implementation is loaded, the call is queued and replayed later
        if (this.setAdListenerMethod == null) {
            this.postTask(new DexLoaderManager.PendingTask("SET_DISPLAY_AD_LISTENER") {
                @Override
                public void run() {
                    // Re-entering setAdListener instead of invoking directly makes the task
                    // recheck setAdListenerMethod when it runs, and queue itself again if it is
                    // still null.
                    DisplayAdProxy.this.setAdListener(adListener);
                }
            });
        } else {
            this.invokeWithArgs(this.setAdListenerMethod, new Object[]{adListener});
        }
    }

    public void setPlace(final int place) {
        if (this.setPlaceMethod == null) {
            this.postTask(new DexLoaderManager.PendingTask("SET_DISPLAY_AD_PLACE") {
                @Override
                public void run() {
                    DisplayAdProxy.this.setPlace(place);
                }
            });
        } else {
            // The explicit (Integer) cast only boxes place; reflection unboxes it for the int
            // parameter.
            this.invokeWithArgs(this.setPlaceMethod, new Object[]{(Integer) place});
        }
    }

    public void setWidth(final int width) {
        if (this.setWidthMethod == null) {
            this.postTask(new DexLoaderManager.PendingTask("SET_DISPLAY_AD_WIDTH") {
                @Override
                public void run() {
                    DisplayAdProxy.this.setWidth(width);
                }
            });
        } else {
            this.invokeWithArgs(this.setWidthMethod, new Object[] { (Integer) width });
        }
    }

    public View getView() {
        return (View) this.invokeForResult(this.getViewMethod);
    }

    public void loadAd(final long timeout) {
        if (this.loadAdMethod == null) {
            // This task is built without a label, unlike the tasks the setters post.
            this.postTask(new DexLoaderManager.PendingTask() {
                @Override
                public void run() {
                    DisplayAdProxy.this.loadAd(timeout);
                }
            });
        } else {
            this.invokeWithArgs(this.loadAdMethod, new Object[] { (Long) timeout });
        }
    }

    public void setAutoplay(final boolean autoplay) {
        if (this.setAutoplayMethod == null) {
            this.postTask(new DexLoaderManager.PendingTask("SET_DISPLAY_AD_AUTOPLAY") {
                @Override
                public void run() {
                    DisplayAdProxy.this.setAutoplay(autoplay);
                }
            });
        } else {
            this.invokeWithArgs(this.setAutoplayMethod, new Object[] { (Boolean) autoplay });
        }
    }

    /**
     * play and the other controls are never queued; before loading they go straight to invoke with
     * a null Method.
     */
    public void play() {
        this.invoke(this.playMethod);
    }

    public void stop() {
        this.invoke(this.stopMethod);
    }

    public void mute() {
        this.invoke(this.muteMethod);
    }

    public void unmute() {
        this.invoke(this.unmuteMethod);
    }

    /**
     * Worked cases: a null result gives true, Boolean.TRUE gives true, and only Boolean.FALSE
     * gives false.
     */
    public boolean isMute() {
        // Before the implementation is in, or when its call fails, the ad counts as muted, as it
        // starts.
        return !Boolean.FALSE.equals(this.invokeForResult(this.isMuteMethod));
    }

    /**
     * Overrides reset from the superclass but forwards to the implementation's destroy; no reset
     * method is looked up.
     */
    @Override
    public void reset() {
        this.invoke(this.destroyMethod);
    }

    /**
     * This is the only synchronized method here; it locks on the proxy instance, which none of the
     * other calls take.
     */
    public synchronized boolean hasVideoContent() {
        return Boolean.TRUE.equals(this.invokeForResult(this.hasVideoContentMethod));
    }
}
