/*
 * Wraps an adapter class loaded through a DexClassLoader so callers can ask for ad views without
 * compiling against it. The constructor stores the context, placement key and listener and then
 * calls bind. onLoad builds the implementation as target and looks up getStreamHelper and six
 * getAD overloads. Each public getter checks its own Method field, invokes it on target and casts
 * the result. It returns null, after logging, when that field is unset or the call or cast throws.
 */
package com.torrobex.sdk.proxy;

import android.content.Context;
import android.view.View;

import com.torrobex.sdk.StreamHelper;
import com.torrobex.sdk.manager.SdkManager;
import com.torrobex.sdk.utility.SdkLog;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Forwards to com.torrobex.sdk.FixPositionStreamAdapterImpl by reflection; each getter falls back to
 * null.
 */
public class FixPositionStreamAdapterProxy extends DexProxy {

    private Context context = null;
    private String placementKey = null;
    private StreamHelper.ADListener listener = null;
    /**
     * Each Method field is set only when its own lookup succeeds, so a failure partway through
     * onLoad leaves earlier getters working while later ones return null.
     */
    private Method getStreamHelperMethod = null;
    private Method getAdMethod = null;
    private Method getAdAtMethod = null;
    private Method getAdFlaggedMethod = null;
    private Method getAdTimedFlaggedMethod = null;
    private Method getAdTimedMethod = null;
    private Method getAdIndexedTimedMethod = null;


    /**
     * Arguments are stored before bind(sdkManager) so onLoad can hand them to the constructor.
     */
    public FixPositionStreamAdapterProxy(SdkManager sdkManager, Context ctx, String placementKey, StreamHelper.ADListener listener) {
        this.context = ctx;
        this.placementKey = placementKey;
        this.listener = listener;

        this.bind(sdkManager);
    }

    @Override
    protected boolean onLoad(DexClassLoader classLoader) {
        try {
            // If the class or this exact constructor is absent, the catch runs before target or
            // any Method field is set, so every getter returns null.
            Class<?> clazz = classLoader.loadClass("com.torrobex.sdk.FixPositionStreamAdapterImpl");
            Constructor<?> ctor = clazz.getConstructor(Context.class, String.class, StreamHelper.ADListener.class);

            // context and placementKey are cleared once the implementation is built; listener is
            // kept.
            this.target = ctor.newInstance(this.context, this.placementKey, this.listener);
            this.context = null;
            this.placementKey = null;

            this.getStreamHelperMethod = clazz.getMethod("getStreamHelper");
            // The getAD overloads are told apart only by parameter types; each lookup must match
            // one exact signature.
            this.getAdMethod = clazz.getMethod("getAD", int.class);
            this.getAdAtMethod = clazz.getMethod("getAD", int.class, int.class);
            this.getAdFlaggedMethod = clazz.getMethod("getAD", int.class, boolean.class);
            this.getAdTimedFlaggedMethod = clazz.getMethod("getAD", int.class, boolean.class, long.class);
            this.getAdTimedMethod = clazz.getMethod("getAD", int.class, long.class);
            this.getAdIndexedTimedMethod = clazz.getMethod("getAD", int.class, int.class, long.class);
        } catch (Exception e) {
            // An exception thrown inside the implementation's constructor arrives wrapped in
            // InvocationTargetException and also ends here with false.
            SdkLog.error(e);
            return false;
        }
        // True means target was built and all seven Method fields are set.
        return true;
    }

    public StreamHelper getStreamHelper() {
        // The method is null until onLoad reaches this lookup, and a failed lookup leaves it null.
        if (this.getStreamHelperMethod != null) {
            try {
                return (StreamHelper) this.getStreamHelperMethod.invoke(this.target);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }

        return null;
    }

    public View getAd(int pos) {
        if (this.getAdMethod != null) {
            try {
                // pos is boxed for the reflective call and unboxed for the int parameter.
                return (View) this.getAdMethod.invoke(this.target, pos);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }

        return null;
    }

    public View getAdAt(int pos, int layoutMode) {
        if (this.getAdAtMethod != null) {
            try {
                // A failure inside getAD arrives as InvocationTargetException, and a non-View
                // result raises ClassCastException; the catch below handles both.
                return (View) this.getAdAtMethod.invoke(this.target, pos, layoutMode);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }

        return null;
    }

    public View getAdFlagged(int pos, boolean isAutoPlay) {
        if (this.getAdFlaggedMethod != null) {
            try {
                // isAutoPlay is boxed to Boolean and unboxed for the boolean parameter; arguments
                // that do not fit the looked-up types make invoke throw IllegalArgumentException,
                // which becomes null here.
                return (View) this.getAdFlaggedMethod.invoke(this.target, pos, isAutoPlay);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }

        return null;
    }

    public View getAdTimedFlagged(int pos, boolean isAutoPlay, long timeout) {
        if (this.getAdTimedFlaggedMethod != null) {
            try {
                return (View) this.getAdTimedFlaggedMethod.invoke(this.target, pos, isAutoPlay, timeout);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }

        return null;
    }

    public View getAdTimed(int pos, long timeout) {
        if (this.getAdTimedMethod != null) {
            try {
                return (View) this.getAdTimedMethod.invoke(this.target, pos, timeout);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }

        // A null return cannot be told apart from an implementation that itself returned null.
        return null;
    }

    /**
     * pos, layoutMode and timeout are passed on unchanged with no range check here, so any
     * validation happens in the implementation.
     */
    public View getAdIndexedTimed(int pos, int layoutMode, long timeout) {
        if (this.getAdIndexedTimedMethod != null) {
            try {
                // The arguments must follow the looked-up order: int, int, long.
                return (View) this.getAdIndexedTimedMethod.invoke(this.target, pos, layoutMode, timeout);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }

        return null;
    }
}
