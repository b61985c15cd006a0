/*
 * Wraps a content view implementation that lives in a separately loaded dex. The constructor keeps
 * the Context and layout and calls bind with the SDK manager. When onLoad is given a
 * DexClassLoader, it builds the implementation from those two values and looks up every method the
 * proxy forwards. Each public method then hands its call to the matching Method on target through
 * the base class's invoke helpers. Numeric and boolean getters turn a missing or null result into
 * 0 or false.
 */
package com.torrobex.sdk.proxy;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

import com.torrobex.sdk.StreamHelper;
import com.torrobex.sdk.manager.SdkManager;
import com.torrobex.sdk.utility.SdkLog;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Forwards each call by reflection to an instance of com.torrobex.sdk.ContentViewImpl that is built
 * from the class loader handed to onLoad.
 */
public class ContentViewProxy extends DexProxy {

    /**
     * Held only until onLoad passes it to the implementation's constructor; it is cleared right
     * after, so nothing later may read it.
     */
    private Context context = null;
    /**
     * Each Method field stays null until onLoad finds it, and a null field is handed as-is to the
     * base class helpers.
     */
    private Method stopMethod = null;
    private Method startMethod = null;
    private Method onShowMethod = null;
    private Method onHideMethod = null;
    private Method initPropertiesMethod = null;
    private Method getAdidMethod = null;
    private Method getPropsMethod = null;
    private Method getLeastUsedTimeMethod = null;
    private Method touchMethod = null;
    private Method getKeyMethod = null;
    private Method isMatchPageKeyMethod = null;
    private Method isVisibleMethod = null;
    private Method resetMethod = null;
    private Method destroyMethod = null;
    private Method setBackgroundColorMethod = null;
    private Method setBackgroundDrawableMethod = null;
    private Method setBackgroundResourceMethod = null;
    private Method hasVideoContentMethod = null;
    /**
     * Passed to the implementation's constructor together with the context; unlike context, it is
     * kept after loading.
     */
    private RelativeLayout layout = null;

    public ContentViewProxy(SdkManager sdkManager, Context ctx, RelativeLayout layout) {
        this.context = ctx;
        this.layout = layout;

        this.bind(sdkManager);
    }

    @Override
    protected boolean onLoad(DexClassLoader classLoader) {
        try {
            // The name must match the class inside the loaded dex exactly; a
            // ClassNotFoundException lands in the catch and onLoad reports false.
            Class<?> clazz = classLoader.loadClass("com.torrobex.sdk.ContentViewImpl");
            Constructor<?> ctor = clazz.getConstructor(Context.class, RelativeLayout.class);

            // target is created before any method lookup. If a later getMethod throws, target and
            // the fields already filled stay set while onLoad still returns false.
            this.target = ctor.newInstance(this.context, this.layout);
            // Clearing happens only after construction succeeds; if the constructor throws, the
            // proxy keeps its reference.
            this.context = null;

            this.stopMethod = clazz.getMethod("stop");
            this.startMethod = clazz.getMethod("start");
            this.onShowMethod = clazz.getMethod("onShow");
            this.onHideMethod = clazz.getMethod("onHide");
            // The parameter types must match the implementation's signature exactly, including
            // primitive int and boolean, or getMethod throws NoSuchMethodException and onLoad
            // fails.
            this.initPropertiesMethod = clazz.getMethod("initProperties", String.class, String.class, Object.class, StreamHelper.TransientProperties.class, int.class, boolean.class);
            this.getAdidMethod = clazz.getMethod("getADID");
            this.getPropsMethod = clazz.getMethod("getProps");
            this.getLeastUsedTimeMethod = clazz.getMethod("getLeastUsedTime");
            this.touchMethod = clazz.getMethod("touch");
            this.getKeyMethod = clazz.getMethod("getKey");
            this.isMatchPageKeyMethod = clazz.getMethod("isMatchPageKey", String.class, int.class);
            this.isVisibleMethod = clazz.getMethod("isVisible", String.class, int.class, int.class);
            this.resetMethod = clazz.getMethod("reset");
            this.destroyMethod = clazz.getMethod("destroy");
            this.setBackgroundColorMethod = clazz.getMethod("setBackgroundColor", int.class);
            this.setBackgroundDrawableMethod = clazz.getMethod("setBackgroundDrawable", Drawable.class);
            this.setBackgroundResourceMethod = clazz.getMethod("setBackgroundResource", int.class);
            this.hasVideoContentMethod = clazz.getMethod("hasVideoContent");
        } catch (Exception e) {
            SdkLog.error(e);
            return false;
        }

        return true;
    }

    public void stop() {
        this.invoke(this.stopMethod);
    }

    public void start() {
        this.invoke(this.startMethod);
    }

    public void onShow() {
        this.invoke(this.onShowMethod);
    }

    public void onHide() {
        this.invoke(this.onHideMethod);
    }

    public void initProperties(String pageKey, String adPlace, Object data, StreamHelper.TransientProperties transientProps, int position, boolean isAutoPlay) {
        // position and isAutoPlay are boxed into the argument array, and reflection unboxes them
        // for the int and boolean parameters.
        this.invokeWithArgs(this.initPropertiesMethod, new Object [] { pageKey, adPlace, data, transientProps, position, isAutoPlay });
    }

    public int getAdid() {
        // Before the core loads there is no result: 0.
        Object id = this.invokeForResult(this.getAdidMethod);
        return id == null ? 0 : (Integer) id;
    }

    public StreamHelper.TransientProperties getProps() {
        return (StreamHelper.TransientProperties) this.invokeForResult(this.getPropsMethod);
    }

    public long getLeastUsedTime() {
        if (this.getLeastUsedTimeMethod != null) {
            try {
                // Unlike the other getters, this calls the Method directly. If the implementation
                // returns null, unboxing the (Long) throws NullPointerException, which the catch
                // logs, so the result falls through to 0.
                return (Long) this.getLeastUsedTimeMethod.invoke(this.target);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }

        return 0;
    }

    public void touch() {
        this.invoke(this.touchMethod);
    }

    public String getKey() {
        return (String) this.invokeForResult(this.getKeyMethod);
    }

    public boolean isMatchPageKey(String pageKey, int position) {
        // Boolean.TRUE.equals reads a null result, or anything other than Boolean.TRUE, as false.
        return Boolean.TRUE.equals(this.invokeForResultWithArgs(this.isMatchPageKeyMethod, new Object[] { pageKey, position }));
    }

    public boolean isVisible(String pageKey, int firstVisibleItem, int visibleItemCount) {
        // The page key and both ints go through unchanged; isVisible("feed", 10, 5) calls the
        // implementation with exactly those three values.
        return Boolean.TRUE.equals(this.invokeForResultWithArgs(this.isVisibleMethod, new Object[] { pageKey, firstVisibleItem, visibleItemCount }));
    }

    public void reset() {
        this.invoke(this.resetMethod);
    }

    public void destroy() {
        this.invoke(this.destroyMethod);
    }

    public void setBackgroundColor(int color) {
        this.invokeWithArgs(this.setBackgroundColorMethod, new Object[] { color });
    }

    public void setBackgroundDrawable(Drawable drawable) {
        this.invokeWithArgs(this.setBackgroundDrawableMethod, new Object[] { drawable });
    }

    public void setBackgroundResource(int id) {
        this.invokeWithArgs(this.setBackgroundResourceMethod, new Object[] { id });
    }

    public boolean hasVideoContent() {
        // A null result from invokeForResult gives false, so no video is reported until the
        // implementation answers true.
        return Boolean.TRUE.equals(this.invokeForResult(this.hasVideoContentMethod));
    }
}
