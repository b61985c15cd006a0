package com.torrobex.sdk.bridge;

import android.content.Context;

import com.torrobex.sdk.bridge.SdkLoader.NamedTask;
import com.torrobex.sdk.core.SdkManager;
import com.torrobex.sdk.utility.SdkLog;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

public class SdkApiProxy extends RemoteModule {

    private Context context = null;

    private Method initMethod = null;
    private Method initWithFlagMethod = null;
    private Method onActivityResumeMethod = null;
    private Method onActivityPauseMethod = null;
    private Method setAudienceTargetingTagsMethod = null;
    private Method triggerBackgroundFetchMethod = null;

    public SdkApiProxy(SdkManager sdkManager, Context context) {
        this.context = context;
        this.bindTo(sdkManager);
    }

    @Override
    protected boolean onModuleLoaded(DexClassLoader loader) {
        boolean ok = true;
        try {
            Class<?> sdkCore = loader.loadClass("com.torrobex.sdk.I2WAPI");
            this.initMethod = sdkCore.getMethod("init", Context.class);
            this.initWithFlagMethod = sdkCore.getMethod("init", Context.class, boolean.class);
            this.onActivityResumeMethod = sdkCore.getMethod("onActivityResume", Context.class);
            this.onActivityPauseMethod = sdkCore.getMethod("onActivityPause", Context.class);
            this.setAudienceTargetingTagsMethod = sdkCore.getMethod(
                "setAudienceTargetingTags",
                Context.class,
                List.class
            );
            this.triggerBackgroundFetchMethod = sdkCore.getMethod(
                "triggerBackgroundFetch",
                Context.class
            );
        } catch (Exception e) {
            SdkLog.error(e);
            ok = false;
        }
        return ok;
    }

    public synchronized void init(final Context context) {
        if (this.initMethod == null) {
            this.postTask(new NamedTask("INIT") {

                @Override
                public void run() {
                    SdkApiProxy.this.init(context);
                }
            });
            return;
        }

        try {
            this.initMethod.invoke(null, context);
        } catch (Exception e) {
            SdkLog.error(e);
        }
    }

    public synchronized void initWithFlag(final Context context, final boolean enable) {
        if (this.initWithFlagMethod == null) {
            this.postTask(new NamedTask("INIT2") {

                @Override
                public void run() {
                    SdkApiProxy.this.initWithFlag(context, enable);
                }
            });
            return;
        }

        try {
            this.initWithFlagMethod.invoke(null, context, enable);
        } catch (Exception e) {
            SdkLog.error(e);
        }
    }

    public synchronized void onActivityResume() {
        if (this.onActivityResumeMethod == null) {
            this.postTask(new NamedTask() {

                @Override
                public void run() {
                    SdkApiProxy.this.onActivityResume();
                }
            });
            return;
        }

        try {
            this.onActivityResumeMethod.invoke(null, this.context);
        } catch (Exception e) {
            SdkLog.error(e);
        }
    }

    public synchronized void onActivityPause() {
        if (this.onActivityPauseMethod == null) {
            this.postTask(new NamedTask() {

                @Override
                public void run() {
                    SdkApiProxy.this.onActivityPause();
                }
            });
            return;
        }

        try {
            this.onActivityPauseMethod.invoke(null, this.context);
        } catch (Exception e) {
            SdkLog.error(e);
        }
    }

    public synchronized void setAudienceTargetingTags(final List<String> targetingTags) {
        if (this.setAudienceTargetingTagsMethod == null) {
            final List<String> tags = new LinkedList<String>();
            if (targetingTags != null) {
                tags.addAll(targetingTags);
            }
            this.postTask(new NamedTask("SET_AUDIENCE_TARGETING_TAGS") {

                @Override
                public void run() {
                    SdkApiProxy.this.setAudienceTargetingTags(tags);
                }
            });
            return;
        }

        try {
            this.setAudienceTargetingTagsMethod.invoke(null, this.context, targetingTags);
        } catch (Exception e) {
            SdkLog.error(e);
        }
    }

    public synchronized void triggerBackgroundFetch() {
        if (this.triggerBackgroundFetchMethod == null) {
            this.postTask(new NamedTask("BACKGROUND_FETCH") {

                @Override
                public void run() {
                    SdkApiProxy.this.triggerBackgroundFetch();
                }
            });
            return;
        }

        try {
            this.triggerBackgroundFetchMethod.invoke(null, this.context);
        } catch (Exception e) {
            SdkLog.error(e);
        }
    }
}
