/*
 * Wraps a fixed-position stream converter implementation loaded from a dex. The constructor stores
 * the Context and placement key and calls bind with the SDK manager, and onLoad builds the
 * implementation from them. After loading, each public getter calls its matching Method on target.
 * With no Method, or when the call throws, it logs and returns a fallback instead of throwing. The
 * fallbacks are null, an empty string, or the fixed 7, 2 and 1000000 for frequency, minimum and
 * maximum position.
 */
package com.torrobex.sdk.proxy;

import android.content.Context;

import com.torrobex.sdk.RequestInfo;
import com.torrobex.sdk.manager.SdkManager;
import com.torrobex.sdk.utility.SdkLog;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Forwards to com.torrobex.sdk.FixPositionStreamConverterImpl by reflection, with fixed fallback
 * values for every getter.
 */
public class FixPositionStreamConverterProxy extends DexProxy {

    /**
     * Cleared together with placementKey once the implementation exists, so both are read only
     * inside onLoad.
     */
    private Context context = null;
    private String placementKey = null;
    private Method getRequestInfoMethod = null;
    private Method createHelperKeyMethod = null;
    private Method getServingFrequencyMethod = null;
    private Method getStreamMinimumServingPositionMethod = null;
    private Method getStreamMaximumServingPositionMethod = null;
    private Method getAllPlacementsMethod = null;
    private Method toStringMethod = null;


    public FixPositionStreamConverterProxy(SdkManager sdkManager, Context ctx, String placementKey) {
        this.context = ctx;
        this.placementKey = placementKey;

        this.bind(sdkManager);
    }

    @Override
    protected boolean onLoad(DexClassLoader classLoader) {
        try {
            Class<?> clazz = classLoader.loadClass("com.torrobex.sdk.FixPositionStreamConverterImpl");
            Constructor<?> ctor = clazz.getConstructor(Context.class, String.class);
            // target is assigned before the lookups below, so it stays set even if one of them
            // throws and onLoad returns false.
            this.target = ctor.newInstance(this.context, this.placementKey);

            this.context = null;
            this.placementKey = null;

            // The Method fields are filled one at a time; an exception midway leaves the later
            // ones null, and their getters then return fallbacks.
            this.getRequestInfoMethod = clazz.getMethod("getRequestInfo", int.class);
            this.createHelperKeyMethod = clazz.getMethod("createHelperKey");
            this.getServingFrequencyMethod = clazz.getMethod("getServingFrequency");
            this.getStreamMinimumServingPositionMethod = clazz.getMethod("getStreamMinimumServingPosition");
            this.getStreamMaximumServingPositionMethod = clazz.getMethod("getStreamMaximumServingPosition");
            this.getAllPlacementsMethod = clazz.getMethod("getAllPlacements");
            this.toStringMethod = clazz.getMethod("toString");
        } catch (Exception e) {
            SdkLog.error(e);
            return false;
        }
        return true;
    }

    public RequestInfo getRequestInfo(int position) {
        if (this.getRequestInfoMethod != null) {
            try {
                // A result that is not a RequestInfo throws ClassCastException inside the try, so
                // this returns null just as when the Method is missing.
                return (RequestInfo) this.getRequestInfoMethod.invoke(this.target, position);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }

        return null;
    }

    public String createHelperKey() {
        if (this.createHelperKeyMethod != null) {
            try {
                // A null from the implementation passes through as null; the empty string is
                // returned only when the Method is missing or the call throws.
                return (String) this.createHelperKeyMethod.invoke(this.target);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }

        return "";
    }

    public int getServingFrequency() {
        if (this.getServingFrequencyMethod != null) {
            try {
                // Unboxing a null result throws NullPointerException inside the try, so a null
                // from the implementation also ends at 7.
                return (Integer) this.getServingFrequencyMethod.invoke(this.target);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }

        return 7;
    }

    public int getStreamMinimumServingPosition() {
        if (this.getStreamMinimumServingPositionMethod != null) {
            try {
                // As with the frequency, a null or failing call yields the fallback 2.
                return (Integer) this.getStreamMinimumServingPositionMethod.invoke(this.target);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }

        return 2;
    }

    public int getStreamMaximumServingPosition() {
        if (this.getStreamMaximumServingPositionMethod != null) {
            try {
                return (Integer) this.getStreamMaximumServingPositionMethod.invoke(this.target);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }

        return 1000000;
    }

    public String[] getAllPlacements() {
        if (this.getAllPlacementsMethod != null) {
            try {
                // A null array from the implementation is returned as is and looks the same as the
                // fallback null below.
                return (String []) this.getAllPlacementsMethod.invoke(this.target);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }

        return null;
    }

    /**
     * Replaces Object's toString with the implementation's text; the lookup resolves even if the
     * implementation declares none, since Object's public toString is inherited.
     */
    @Override
    public String toString() {
        if (this.toStringMethod != null) {
            try {
                return (String) this.toStringMethod.invoke(this.target);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }

        return "";
    }
}
