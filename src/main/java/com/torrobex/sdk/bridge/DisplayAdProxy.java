/*
 * Forwards a display ad's calls to an implementation class in a module loaded at run time.
 * onModuleLoaded loads com.torrobex.sdk.DisplayAdImpl, constructs it with the activity and this
 * proxy's className, keeps it as proxyInstance and looks up the methods it is called through. The
 * setters and loadAd post a NamedTask that repeats the call if they arrive before those lookups.
 * play, stop, mute and unmute are simply skipped then, and the getters return fixed fallbacks.
 * release destroys the loaded ad before the inherited release runs.
 */
package com.torrobex.sdk.bridge;

import android.app.Activity;
import android.view.View;

import com.torrobex.sdk.__AdListener;
import com.torrobex.sdk.bridge.SdkLoader.NamedTask;
import com.torrobex.sdk.core.SdkManager;
import com.torrobex.sdk.utility.SdkLog;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class DisplayAdProxy extends AdProxy {

    /**
     * Null until onModuleLoaded finds the method; the setters test it to choose between forwarding
     * and posting a task.
     */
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

    public DisplayAdProxy(SdkManager sdkManager, Activity activity, String className) {
        this.context = activity;
        this.className = className;
        this.bindTo(sdkManager);
    }

    @Override
    protected boolean onModuleLoaded(DexClassLoader loader) {
        boolean ok = true;
        try {
            // The loaded class name is fixed; className is not used for loading but is passed to
            // the constructor as its String argument.
            Class<?> adClass = loader.loadClass("com.torrobex.sdk.DisplayAdImpl");
            Constructor<?> ctor = adClass.getConstructor(Activity.class, String.class);
            // context, className and proxyInstance are fields inherited from AdProxy.
            this.proxyInstance = ctor.newInstance(this.context, this.className);

            // Each lookup must match the parameter types exactly, primitives included; one missing
            // method fails the whole load and leaves the lookups after it null.
            this.setPlaceMethod = adClass.getMethod("setPlace", int.class);
            this.setWidthMethod = adClass.getMethod("setWidth", int.class);
            this.getViewMethod = adClass.getMethod("getView");
            this.loadAdMethod = adClass.getMethod("loadAd", long.class);
            this.setAdListenerMethod = adClass.getMethod("setAdListener", __AdListener.class);
            this.setAutoplayMethod = adClass.getMethod("setAutoplay", boolean.class);
            this.playMethod = adClass.getMethod("play");
            this.stopMethod = adClass.getMethod("stop");
            this.muteMethod = adClass.getMethod("mute");
            this.unmuteMethod = adClass.getMethod("unmute");
            this.isMuteMethod = adClass.getMethod("isMute");
            this.destroyMethod = adClass.getMethod("destroy");
            this.hasVideoContentMethod = adClass.getMethod("hasVideoContent");

            this.bindMethods(adClass);
        } catch (Exception e) {
            SdkLog.error(e);
            ok = false;
        }
        return ok;
    }

    public void setAdListener(final __AdListener listener) {
        if (this.setAdListenerMethod == null) {
            this.postTask(new NamedTask("SET_DISPLAY_AD_LISTENER") {
                @Override
                public void run() {
                    DisplayAdProxy.this.setAdListener(listener);
                }
            });
            return;
        }

        try {
            // Exceptions, including those thrown by the ad itself, are logged rather than passed
            // on.
            this.setAdListenerMethod.invoke(this.proxyInstance, listener);
        } catch (Exception e) {
            SdkLog.error(e);
        }
    }

    public void setPlace(final int place) {
        if (this.setPlaceMethod == null) {
            this.postTask(new NamedTask("SET_DISPLAY_AD_PLACE") {
                @Override
                public void run() {
                    DisplayAdProxy.this.setPlace(place);
                }
            });
            return;
        }

        try {
            this.setPlaceMethod.invoke(this.proxyInstance, place);
        } catch (Exception e) {
            SdkLog.error(e);
        }
    }

    public void setWidth(final int width) {
        if (this.setWidthMethod == null) {
            this.postTask(new NamedTask("SET_DISPLAY_AD_WIDTH") {
                @Override
                public void run() {
                    DisplayAdProxy.this.setWidth(width);
                }
            });
            return;
        }

        try {
            this.setWidthMethod.invoke(this.proxyInstance, width);
        } catch (Exception e) {
            SdkLog.error(e);
        }
    }

    public View getView() {
        try {
            if (this.getViewMethod == null) {
                // Returns null before the module has loaded and after a failed invoke, so callers
                // must cope with having no view.
                return null;
            }
            return (View) this.getViewMethod.invoke(this.proxyInstance);
        } catch (Exception e) {
            SdkLog.error(e);
        }
        return null;
    }

    /**
     * The timeout goes to the loaded ad unchanged; before loading, it waits in the posted task's
     * closure.
     */
    public void loadAd(final long timeout) {
        if (this.loadAdMethod == null) {
            this.postTask(new NamedTask() {
                @Override
                public void run() {
                    DisplayAdProxy.this.loadAd(timeout);
                }
            });
            return;
        }

        try {
            this.loadAdMethod.invoke(this.proxyInstance, timeout);
        } catch (Exception e) {
            SdkLog.error(e);
        }
    }

    public void setAutoplay(final boolean autoplay) {
        if (this.setAutoplayMethod == null) {
            this.postTask(new NamedTask("SET_DISPLAY_AD_AUTOPLAY") {
                @Override
                public void run() {
                    DisplayAdProxy.this.setAutoplay(autoplay);
                }
            });
            return;
        }

        try {
            this.setAutoplayMethod.invoke(this.proxyInstance, autoplay);
        } catch (Exception e) {
            SdkLog.error(e);
        }
    }

    public void play() {
        try {
            // Unlike the setters, playback controls issued before loading are not posted and have
            // no effect.
            if (this.playMethod != null) {
                this.playMethod.invoke(this.proxyInstance);
            }
        } catch (Exception e) {
            SdkLog.error(e);
        }
    }

    public void stop() {
        try {
            if (this.stopMethod != null) {
                this.stopMethod.invoke(this.proxyInstance);
            }
        } catch (Exception e) {
            SdkLog.error(e);
        }
    }

    public void mute() {
        try {
            if (this.muteMethod != null) {
                this.muteMethod.invoke(this.proxyInstance);
            }
        } catch (Exception e) {
            SdkLog.error(e);
        }
    }

    public void unmute() {
        try {
            if (this.unmuteMethod != null) {
                this.unmuteMethod.invoke(this.proxyInstance);
            }
        } catch (Exception e) {
            SdkLog.error(e);
        }
    }

    public boolean isMute() {
        try {
            if (this.isMuteMethod == null) {
                // Reports muted when the state cannot be read. The cast unboxes, so a null result
                // throws, is logged, and also yields true.
                return true;
            }
            return (Boolean) this.isMuteMethod.invoke(this.proxyInstance);
        } catch (Exception e) {
            SdkLog.error(e);
        }
        return true;
    }

    @Override
    public void release() {
        try {
            if (this.destroyMethod != null) {
                this.destroyMethod.invoke(this.proxyInstance);
            }
            // The loaded ad is destroyed first; because both calls share the try, an exception is
            // logged instead of reaching the caller.
            super.release();
        } catch (Exception e) {
            SdkLog.error(e);
        }
    }

    public synchronized boolean hasVideoContent() {
        try {
            if (this.hasVideoContentMethod == null) {
                // False before loading or on any failure, so callers treat the ad as having no
                // video.
                return false;
            }
            return (Boolean) this.hasVideoContentMethod.invoke(this.proxyInstance);
        } catch (Exception e) {
            SdkLog.error(e);
        }
        return false;
    }
}
