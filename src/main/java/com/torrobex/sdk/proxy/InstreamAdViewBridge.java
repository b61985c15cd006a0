/*
 * Wraps one instance of a class fetched from a DexClassLoader and forwards each view operation to
 * it by reflection. The constructor keeps the context and layout and calls bind(sdkManager).
 * onLoad then loads the implementation class, builds the target from those two values and resolves
 * every Method handle up front. If any step throws, it logs the error and returns false. Most
 * public methods pass through the inherited invoke helpers, and the three boolean queries treat
 * anything other than Boolean.TRUE, null included, as false.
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

public class InstreamAdViewBridge extends DexProxy {
    /**
     * Held only long enough for onLoad to construct the target; onLoad sets it back to null
     * afterwards, while layout stays referenced.
     */
    private Context context = null;
    private RelativeLayout layout = null;

    /**
     * Each handle stays null until onLoad resolves it, so calls made before a successful load
     * reach the helpers with a null Method.
     */
    private Method stopMethod = null;
    private Method startMethod = null;
    private Method onShowMethod = null;
    private Method onHideMethod = null;
    private Method initPropertiesMethod = null;
    private Method getAdIdMethod = null;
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

    public InstreamAdViewBridge(SdkManager sdkManager, Context context, RelativeLayout layout) {
        this.context = context;
        this.layout = layout;
        // Both fields are assigned before bind(sdkManager) so that onLoad finds them set when it
        // builds the target.
        this.bind(sdkManager);
    }

    @Override
    protected boolean onLoad(DexClassLoader classLoader) {
        try {
            Class clz = classLoader.loadClass("com.torrobex.sdk.InstreamADViewImpl");

            // getConstructor finds only a public constructor with exactly these parameter types;
            // anything else throws and onLoad returns false.
            Constructor constructor = clz.getConstructor(Context.class, RelativeLayout.class);
            this.target = constructor.newInstance(this.context, this.layout);
            // drop the context reference once the instance is created
            this.context = null;

            this.stopMethod = clz.getMethod("stop");
            this.startMethod = clz.getMethod("start");
            this.onShowMethod = clz.getMethod("onShow");
            this.onHideMethod = clz.getMethod("onHide");
            // The parameter types must match the target's declaration exactly, with primitives
            // given as int.class and boolean.class, and setProperties must pass its seven values
            // in this same order.
            this.initPropertiesMethod = clz.getMethod("initProperties", int.class, String.class, String.class, Object.class, StreamHelper.TransientProperties.class, int.class, boolean.class);
            this.getAdIdMethod = clz.getMethod("getADID");
            this.getPropsMethod = clz.getMethod("getProps");
            this.getLeastUsedTimeMethod = clz.getMethod("getLeastUsedTime");
            this.touchMethod = clz.getMethod("touch");
            this.getKeyMethod = clz.getMethod("getKey");
            this.isMatchPageKeyMethod = clz.getMethod("isMatchPageKey", String.class, int.class);
            this.isVisibleMethod = clz.getMethod("isVisible", String.class, int.class, int.class);
            this.resetMethod = clz.getMethod("reset");
            this.destroyMethod = clz.getMethod("destroy");
            this.setBackgroundColorMethod = clz.getMethod("setBackgroundColor", int.class);
            this.setBackgroundDrawableMethod = clz.getMethod("setBackgroundDrawable", Drawable.class);
            this.setBackgroundResourceMethod = clz.getMethod("setBackgroundResource", int.class);
            // If any lookup above throws, target and the handles resolved before it stay set, but
            // onLoad still reports failure.
            this.hasVideoContentMethod = clz.getMethod("hasVideoContent");

            return true;

        } catch (Exception e) {
            SdkLog.error(e);

            return false;
        }
    }

    public void stop() {
        invoke(this.stopMethod);
    }

    public void start() {
        invoke(this.startMethod);
    }

    public void onShow() {
        invoke(this.onShowMethod);
    }

    /**
     * Forwards to the target's onHide, not to a method named hide.
     */
    public void hide() {
        invoke(this.onHideMethod);
    }

    public void setProperties(int place, String placement, String key, Object profile, StreamHelper.TransientProperties props, int bodyWidth, boolean autoPlay) {
        // The primitives are boxed into the Object[] here, and reflection unboxes them to match
        // the int and boolean parameters.
        invokeWithArgs(this.initPropertiesMethod, new Object[]{place, placement, key, profile, props, bodyWidth, autoPlay});
    }

    public int getAdId() {
        Integer id = (Integer) invokeForResult(this.getAdIdMethod);
        // A null result is mapped to 0 rather than unboxed.
        return id == null ? 0 : id;
    }

    public StreamHelper.TransientProperties getProperties() {
        return (StreamHelper.TransientProperties) invokeForResult(this.getPropsMethod);
    }

    public long getLeastUsedTime() {
        if (this.getLeastUsedTimeMethod != null) {
            try {
                // Invoked directly rather than through a helper; a missing handle or any
                // exception, including unboxing a null return, ends at 0L.
                return (Long) this.getLeastUsedTimeMethod.invoke(this.target);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }

        return 0L;
    }

    public void touch() {
        invoke(this.touchMethod);
    }

    public String getKey() {
        return (String) invokeForResult(this.getKeyMethod);
    }

    public boolean isMatchPageKey(String key, int position) {
        // Boolean.TRUE.equals returns false for null as well as for FALSE, so an unloaded or
        // failed call reads as no match.
        return Boolean.TRUE.equals(invokeForResultWithArgs(this.isMatchPageKeyMethod, new Object[]{key, position}));
    }

    public boolean isVisible(String key, int first, int last) {
        return Boolean.TRUE.equals(invokeForResultWithArgs(this.isVisibleMethod, new Object[]{key, first, last}));
    }

    public void reset() {
        invoke(this.resetMethod);
    }

    public void destroy() {
        invoke(this.destroyMethod);
    }

    public void setBackgroundColor(int color) {
        invokeWithArgs(this.setBackgroundColorMethod, new Object[]{color});
    }

    public void setBackgroundDrawable(Drawable d) {
        invokeWithArgs(this.setBackgroundDrawableMethod, new Object[]{d});
    }

    public void setBackgroundResource(int res) {
        invokeWithArgs(this.setBackgroundResourceMethod, new Object[]{res});
    }

    public boolean hasVideoContent() {
        return Boolean.TRUE.equals(invokeForResult(this.hasVideoContentMethod));
    }
}
