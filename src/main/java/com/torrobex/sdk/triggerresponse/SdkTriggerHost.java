package com.torrobex.sdk.triggerresponse;

import android.content.Context;

import com.torrobex.sdk.layout.AdSource;
import com.torrobex.sdk.prefetch.SdkController;
import com.torrobex.sdk.event.NetworkType;

import java.io.File;
import java.util.concurrent.ExecutorService;

public class SdkTriggerHost implements TriggerHost {
    private Object source = null;
    private Context context = null;
    private ExecutorService executor = null;
    private AdSource adSource = null;
    private SdkController.ContextState sessionState = null;
    
    public SdkTriggerHost(Object source, Context context, ExecutorService executor,
        AdSource adSource, SdkController.ContextState sessionState) {
        this.source = source;
        this.context = context;
        this.executor = executor;
        this.adSource = adSource;
        this.sessionState = sessionState;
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
     * False when no session state was given or after release().
     */
    public boolean isEnabled() {
        if (null != sessionState) {
            return NetworkType.isValid(sessionState.getNetworkType());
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
        adSource = null;
        sessionState = null;
    }
}
