package com.torrobex.sdk.triggerresponse;

import android.content.Context;

import com.torrobex.sdk.layout.AdSource;
import com.torrobex.sdk.prefetch.SdkController;
import com.torrobex.sdk.event.NetworkType;

import java.io.File;
import java.util.concurrent.ExecutorService;

public class TriggerResponse2 implements TriggerHost {
    private Object source = null;
    private Context context = null;
    private ExecutorService executor = null;
    private AdSource tracker = null;
    private SdkController.ContextState config = null;
    
    public TriggerResponse2(Object source, Context context, ExecutorService executor,
        AdSource trakcer, SdkController.ContextState config) {
        this.source = source;
        this.context = context;
        this.executor = executor;
        this.tracker = trakcer;
        this.config = config;
    }
    
    public Object getSource() {
        return source;
    }
    
    public Context getContext() {
        return context;
    }
    
    /**
     * Call only before release(), which nulls the context; getDir creates the private directory
     * when it is missing.
     */
    public File getTrackingDir() {
        return context.getDir("tracking", Context.MODE_PRIVATE);
    }
    
    public String getPrefix() {
        return "t_";
    }
    
    public ExecutorService getExecutor() {
        return executor;
    }
    
    /**
     * False when no config was given or after release().
     */
    public boolean isEnabled() {
        if (null != config) {
            return NetworkType.isValid(config.getNetworkType());
        } else {
            return false;
        }
    }
    
    /**
     * Source is kept, so getSource() still answers; getContext() and getExecutor() then return
     * null.
     */
    public void release() {
        context = null;
        executor = null;
        tracker = null;
        config = null;
    }
}
