package com.torrobex.sdk.bridge;

import android.content.Context;

import com.torrobex.sdk.IAd;
import com.torrobex.sdk.utility.SdkLog;

import java.lang.reflect.Method;

public abstract class AdProxy extends RemoteModule implements IAd {

    protected Context context = null;
    protected String className = null;

    protected Method getAdIdMethod = null;
    protected Method getEngageUrlMethod = null;

    protected void bindMethods(Class<?> delegateClass) throws NoSuchMethodException {
        this.getAdIdMethod = delegateClass.getMethod("getAdId");
        this.getEngageUrlMethod = delegateClass.getMethod("getEngageUrl");
    }

    protected void release() {
        this.getAdIdMethod = null;
        this.getEngageUrlMethod = null;

        this.context = null;
        this.className = null;
    }

    @Override
    public synchronized int getAdId() {
        try {
            if (this.getAdIdMethod == null) {
                return 0;
            }
            return (Integer) this.getAdIdMethod.invoke(this.proxyInstance);
        } catch (Exception e) {
            SdkLog.error(e);
        }
        return 0;
    }

    @Override
    public synchronized String getEngageUrl() {
        try {
            if (this.getEngageUrlMethod == null) {
                return null;
            }
            return (String) this.getEngageUrlMethod.invoke(this.proxyInstance);
        } catch (Exception e) {
            SdkLog.error(e);
        }
        return null;
    }
}
