/*
 * Base for proxies whose real object comes from a DexClassLoader: bind registers the proxy with
 * the SdkManager's task queue, and onLoaded hands the loader to the subclass's onLoad, which
 * creates target and looks up methods. Until a load succeeds, postTask queues deferred work; the
 * invoke helpers call a Method on target and return null or do nothing when the method is unbound
 * or throws.
 */
package com.torrobex.sdk.proxy;

import com.torrobex.sdk.manager.SdkManager;
import com.torrobex.sdk.utility.SdkLog;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

public class DexProxy implements DexLoaderManager.LoaderCallback {
    private boolean loaded = false;
    private DexLoaderManager taskQueue = null;

    protected Object target = null;

    protected void bind(SdkManager sdkManager) {
        this.taskQueue = sdkManager.getTaskQueue();
        this.taskQueue.registerCallback(this);
    }

    @Override
    public synchronized void onLoaded(DexClassLoader loader) {
        // Loading happens once; after a successful onLoad, later callbacks are ignored.
        if (loaded) {
            return;
        }
        try {
            if(onLoad(loader)) {
                loaded = true;
                // Dropping the queue means any postTask after loading only logs a warning.
                taskQueue = null;
            }
        } catch (Exception e) {
            SdkLog.error(e);
        }
    }

    protected boolean onLoad(DexClassLoader loader) {
        // The default reports success with no target, so a plain DexProxy marks itself loaded at
        // once.
        return true;
    }

    protected void postTask(DexLoaderManager.PendingTask task) {
        if (taskQueue != null) {
            taskQueue.enqueueTask(task);
        } else {
            SdkLog.warn("Add pending invocation after sdk unloaded");
        }
    }

    protected void invoke(Method method) {
        if (method != null) {
            try {
                method.invoke(this.target);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
    }

    protected void invokeWithArgs(Method method, Object[] args) {
        if (method != null) {
            try {
                method.invoke(this.target, args);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
    }

    protected Object invokeForResult(Method method) {
        if (method != null) {
            try {
                return method.invoke(this.target);
            } catch(Error e) {
                SdkLog.error(e);
                return null;
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
        return null;
    }

    protected Object invokeForResultWithArgs(Method method, Object[] args) {
        if (method != null) {
            try {
                return method.invoke(this.target, args);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
        return null;
    }
}
