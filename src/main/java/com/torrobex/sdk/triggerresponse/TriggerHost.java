package com.torrobex.sdk.triggerresponse;

import android.content.Context;

import java.io.File;
import java.util.concurrent.ExecutorService;

/**
 * What a trigger response runs against; SdkTriggerHost is the one the SDK builds.
 */
public interface TriggerHost {
    public Object getSource();
    public Context getContext();
    public File getTrackingDir();
    public String getPrefix();
    public ExecutorService getExecutor();
    public boolean isEnabled();
    public void release();
}
