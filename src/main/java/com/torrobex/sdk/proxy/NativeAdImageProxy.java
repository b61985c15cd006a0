/*
 * Wraps a native ad implementation class that is loaded through a DexClassLoader, finding its
 * constructor and methods by reflection and forwarding calls to the instance it creates. The
 * constructor stores the Context and placement ID and then calls bind; onLoad uses those two
 * values to build the instance, keeps it in target, and then drops them. Each command method
 * checks its Method handle: a null handle means the class is not loaded yet, so the method posts a
 * PendingTask that calls itself again. The getters skip this check and call invokeForResult
 * directly. The static image-download handle is shared by every instance and is set by the first
 * onLoad that resolves it.
 */
package com.torrobex.sdk.proxy;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.torrobex.sdk.NativeAd;
import com.torrobex.sdk.__AdListener;
import com.torrobex.sdk.manager.SdkManager;
import com.torrobex.sdk.proxy.DexLoaderManager.PendingTask;
import com.torrobex.sdk.utility.SdkLog;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Reflection wrapper around the dynamically loaded native ad implementation.
 * Calls made before the implementation is loaded are queued and replayed later.
 */
public class NativeAdImageProxy extends AdProxy {

    /**
     * Shared by all instances and null until some instance's onLoad resolves it. Until then,
     * downloadAndDisplayImage does nothing.
     */
    private static Method downloadImageMethod = null;

    /**
     * The handle is invoked with a null receiver, which reflection accepts only for a static
     * method. Any exception, including one thrown inside the loaded code, is logged and swallowed,
     * so the caller never learns whether the image was shown.
     */
    public static void downloadAndDisplayImage(NativeAd.Image iconObj, ImageView imageView) {
        if (null != downloadImageMethod) {
            try {
                downloadImageMethod.invoke(null, iconObj, imageView);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
    }

    /**
     * Kept only until onLoad passes them to the loaded constructor. After that they are set back
     * to null.
     */
    private Context context = null;
    private String placementId = null;

    /**
     * Each handle stays null until onLoad resolves it, and a null handle sends the command methods
     * down their queueing branch. The handles are assigned one at a time, so if one lookup fails,
     * the handles resolved before it remain set and the later ones remain null.
     */
    private Method setAdListenerMethod = null;
    private Method loadAdMethod = null;
    private Method registerViewMethod = null;
    private Method registerViewWithListMethod = null;
    private Method setOnTouchListenerMethod = null;
    private Method unregisterViewMethod = null;
    private Method getAdTitleMethod = null;
    private Method getAdIconMethod = null;
    private Method getAdCallToActionMethod = null;
    private Method getAdBodyMethod = null;
    private Method hasVideoContentMethod = null;
    private Method setAutoControlVolumeMethod = null;

    /**
     * The fields are assigned before bind, so they are already set whenever onLoad reads them.
     */
    public NativeAdImageProxy(SdkManager sdkMgr, Context context, String placementId) {
        super();

        this.context = context;
        this.placementId = placementId;

        bind(sdkMgr);
    }

    @Override
    protected boolean onLoad(DexClassLoader classLoader) {
        boolean loadSucceed = false;

        try {
            Class<?> nativeAdClass = classLoader.loadClass("com.torrobex.sdk.NativeAdImpl");

            // Only the first successful lookup sets the static handle, and later instances reuse
            // it. If this lookup throws, it stays null and the next onLoad tries again.
            if (null == downloadImageMethod) {
                downloadImageMethod = nativeAdClass.getMethod("downloadAndDisplayImage",
                                                             NativeAd.Image.class, ImageView.class);
            }

            Constructor<?> constructor = nativeAdClass.getConstructor(Context.class, String.class);

            this.target = constructor.newInstance(this.context, this.placementId);
            // Clearing these right after construction means the proxy no longer refers to the
            // Context once the target exists.
            this.context = null;
            this.placementId = null;

            this.setAdListenerMethod = nativeAdClass.getMethod("setAdListener", __AdListener.class);
            // The long timeout is autoboxed when it is passed to invokeWithArgs, and reflection
            // unboxes it to match this long parameter.
            this.loadAdMethod = nativeAdClass.getMethod("loadAd", long.class);
            this.registerViewMethod = nativeAdClass.getMethod("registerViewForInteraction", View.class);
            this.registerViewWithListMethod = nativeAdClass.getMethod("registerViewForInteraction", View.class, List.class);
            this.setOnTouchListenerMethod = nativeAdClass.getMethod("setOnTouchListener", View.OnTouchListener.class);
            this.unregisterViewMethod = nativeAdClass.getMethod("unregisterView");
            this.getAdTitleMethod = nativeAdClass.getMethod("getAdTitle");
            this.getAdIconMethod = nativeAdClass.getMethod("getAdIcon");
            this.getAdCallToActionMethod = nativeAdClass.getMethod("getAdCallToAction");
            this.getAdBodyMethod = nativeAdClass.getMethod("getAdBody");
            this.hasVideoContentMethod = nativeAdClass.getMethod("hasVideoContent");
            // The lookup uses the exact method name as written. Any change in spelling on either
            // side makes getMethod throw, which makes onLoad fail.
            this.setAutoControlVolumeMethod = nativeAdClass.getMethod("setIsAutoControllVolume", boolean.class);

            // These calls are reached only when every lookup above has succeeded, so
            // setActive(true) never runs on a partial set of handles.
            bindMethods(nativeAdClass);

            setActive(true);

            loadSucceed = true;
        } catch (Exception e) {
            SdkLog.error(e);
        }

        return loadSucceed;
    }

    /**
     * Returns null until onLoad succeeds. NativeAdProxy.setNativeAd passes this object to the
     * media view.
     */
    public Object getNativeAd() {
        return this.target;
    }

    /**
     * Trace for a call made before loading: setAutoControlVolume(true) finds a null handle and
     * posts a task that captures true. When that task runs after loading, it calls this method
     * again, takes the invoke branch, and passes Boolean.TRUE. If the handle is still null when
     * the task runs, another task is posted.
     */
    public synchronized void setAutoControlVolume(final boolean autoControl) {
        if (null == setAutoControlVolumeMethod) {
            postTask(new PendingTask("SET_AUTO_CONROLL_VOLUME") {

                @Override
                public void run() {
                    setAutoControlVolume(autoControl);
                }

            });
        } else {
            invokeWithArgs(setAutoControlVolumeMethod, new Object[]{autoControl});
        }
    }

    public synchronized void setAdListener(final __AdListener adListener) {
        if (null == setAdListenerMethod) {
            postTask(new PendingTask("SET_AD_LISTENER") {

                @Override
                public void run() {
                    setAdListener(adListener);
                }

            });
        } else {
            invokeWithArgs(setAdListenerMethod, new Object[]{adListener});
        }
    }

    /**
     * Unlike the other command methods, this one posts an untagged PendingTask.
     */
    public synchronized void loadAd(final long timeout) {
        if (null == loadAdMethod) {
            postTask(new PendingTask() {

                @Override
                public void run() {
                    loadAd(timeout);
                }

            });
        } else {
            invokeWithArgs(loadAdMethod, new Object[]{timeout});
        }
    }

    public synchronized void registerViewForInteraction(final View view) {
        if (null == registerViewMethod) {
            postTask(new PendingTask("REGISTER_VIEW_FOR_INTERACTION") {

                @Override
                public void run() {
                    registerViewForInteraction(view);
                }

            });
        } else {
            invokeWithArgs(registerViewMethod, new Object[]{view});
        }
    }

    /**
     * This overload takes a raw List of views and resolves to a separate handle from the
     * single-view overload. Queueing one does not queue the other.
     */
    public synchronized void registerViewForInteraction(final View view, final List viewList) {
        if (null == registerViewWithListMethod) {
            postTask(new PendingTask("REGISTER_VIEW_FOR_INTERACTION2") {

                @Override
                public void run() {
                    registerViewForInteraction(view, viewList);
                }

            });
        } else {
            invokeWithArgs(registerViewWithListMethod, new Object[]{view, viewList});
        }
    }

    public synchronized void setOnTouchListener(final View.OnTouchListener touchListener) {
        if (null == setOnTouchListenerMethod) {
            postTask(new PendingTask("SET_ON_TOUCH_LISTENER") {

                @Override
                public void run() {
                    setOnTouchListener(touchListener);
                }

            });
        } else {
            invokeWithArgs(setOnTouchListenerMethod, new Object[]{touchListener});
        }
    }

    public synchronized void unregisterView() {
        if (null == unregisterViewMethod) {
            postTask(new PendingTask("UNREGISTER_VIEW") {

                @Override
                public void run() {
                    unregisterView();
                }

            });
        } else {
            // unregisterView takes no arguments, so it goes through invoke instead of
            // invokeWithArgs.
            invoke(unregisterViewMethod);
        }
    }

    /**
     * The getters are not queued, because they must return a value now. Before loading they pass a
     * null handle to invokeForResult and return whatever that yields.
     */
    public synchronized String getAdTitle() {
        return (String) invokeForResult(getAdTitleMethod);
    }

    public synchronized NativeAd.Image getAdIcon() {
        return (NativeAd.Image) invokeForResult(getAdIconMethod);
    }

    public synchronized String getAdCallToAction() {
        return (String) invokeForResult(getAdCallToActionMethod);
    }

    public synchronized String getAdBody() {
        return (String) invokeForResult(getAdBodyMethod);
    }

    public synchronized boolean hasVideoContent() {
        // The reflective result is cast to Boolean and unboxed to the primitive return type.
        return (Boolean) invokeForResult(hasVideoContentMethod);
    }

}
