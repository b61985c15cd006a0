package com.torrobex.sdk.bridge;

import com.torrobex.sdk.bridge.SdkLoader.NamedTask;
import com.torrobex.sdk.core.SdkManager;
import com.torrobex.sdk.utility.SdkLog;

import dalvik.system.DexClassLoader;

public class RemoteModule implements SdkLoader.LoaderCallback {

    private boolean loaded = false;
    private SdkLoader taskQueue = null;

    protected Object proxyInstance = null;

    protected void bindTo(SdkManager sdkManager) {
        this.taskQueue = sdkManager.getTaskQueue();
        this.taskQueue.addLoaderCallback(this);
    }

    @Override
    public synchronized void onLoaded(DexClassLoader loader) {
        if (this.loaded) {
            return;
        }

        try {
            if (this.onModuleLoaded(loader)) {
                this.loaded = true;
                this.taskQueue = null;
            }
        } catch (Exception e) {
            SdkLog.error(e);
        }
    }

    protected boolean onModuleLoaded(DexClassLoader loader) {
        //default: treat as loaded
        return true;
    }

    protected void postTask(NamedTask nt) {
        if (this.taskQueue != null) {
            this.taskQueue.addPendingTask(nt);
        } else {
            SdkLog.warn("Add pending invocation after sdk unloaded");
        }
    }
}
