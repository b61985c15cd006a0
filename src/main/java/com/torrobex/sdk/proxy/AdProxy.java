/*
 * Base for ad proxies that forward IAd calls by reflection to a plugin object held in the
 * inherited target field. A subclass calls bindMethods with the loaded class to look up getAdId
 * and getEngageUrl, and reset clears those lookups along with the context and class name.
 */
package com.torrobex.sdk.proxy;

import android.content.Context;

import com.torrobex.sdk.IAd;
import com.torrobex.sdk.utility.SdkLog;

import java.lang.reflect.Method;

public abstract class AdProxy extends DexProxy implements IAd {
    protected Context context = null;
    protected String pluginClassName = null;
    protected Method getAdIdMethod = null;
    protected Method getEngageUrlMethod = null;

    /**
     * Kept only in this proxy; no code here forwards it to the plugin.
     */
    private boolean active = false;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    protected void bindMethods(Class<?> clazz) throws NoSuchMethodException {
        getAdIdMethod = clazz.getMethod("getAdId");
        getEngageUrlMethod = clazz.getMethod("getEngageUrl");
    }

    protected void reset() {
        getAdIdMethod = null;
        getEngageUrlMethod = null;
        context = null;
        pluginClassName = null;
    }

    @Override
    public synchronized int getAdId() {
        // Stays 0 when the method is unbound or the reflective call throws; exceptions are logged,
        // not rethrown.
        int ret = 0;
        try {
            if (getAdIdMethod == null) {
                return ret;
            }
            ret = (Integer) getAdIdMethod.invoke(this.target);
        } catch (Exception e) {
            SdkLog.error(e);
        }
        return ret;
    }

    @Override
    public synchronized String getEngageUrl() {
        // Stays null when the method is unbound or the reflective call throws.
        String ret = null;
        try {
            if (getEngageUrlMethod == null) {
                return ret;
            }
            ret = (String) getEngageUrlMethod.invoke(this.target);
        } catch (Exception e) {
            SdkLog.error(e);
        }
        return ret;
    }
}
