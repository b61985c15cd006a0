/*
 * Process-wide entry point that builds the SDK's parts once and forwards the host's calls to an
 * SdkApiProxy. The constructor wires them in order: a main-thread Handler, the MetadataCache, the
 * SdkLoader, the proxy registered as the loader's callback, and a Bootstrapper given the same
 * cache, handler and loader. Loading the SDK jar and starting the bootstrapper are posted to the
 * main looper, so they run after the constructor has returned. Every public method after that
 * forwards to the proxy; initSdkWithOption first records its flag in the metadata cache.
 */
package com.torrobex.sdk.core;

import android.content.Context;
import android.os.Handler;

import com.torrobex.sdk.bridge.SdkApiProxy;
import com.torrobex.sdk.bridge.SdkLoader;
import com.torrobex.sdk.config.ServerEnvironment;
import com.torrobex.sdk.manager.MetadataCache;
import com.torrobex.sdk.utility.Bootstrapper;
import com.torrobex.sdk.utility.SdkLog;

import java.util.List;

public class SdkManager {

    private static volatile SdkManager instance = null;
    /**
     * Synchronized so that two threads calling first still build one instance; later callers'
     * contexts are ignored.
     */
    public static synchronized SdkManager getInstance(Context context) {
        if (instance == null) {
            instance = new SdkManager(context);
        }
        return instance;
    }

    private SdkApiProxy sdkApi = null;
    public SdkLoader getTaskQueue() {
        return this.taskQueue;
    }

    private Handler mainHandler = null;
    private MetadataCache metadataStore = null;
    private SdkLoader taskQueue = null;
    private Bootstrapper backgroundFetcher = null;

    private SdkManager(Context context) {
        // Only the application context is kept, so the long-lived singleton holds no Activity.
        final Context appCtx = context.getApplicationContext();
        SdkLog.setTag(ServerEnvironment.logTag);

        this.mainHandler = new Handler(appCtx.getMainLooper());
        this.metadataStore = new MetadataCache(appCtx);
        this.taskQueue = new SdkLoader(appCtx, this.mainHandler);
        this.sdkApi = new SdkApiProxy(this, appCtx);

        // The proxy is registered before the kickoff below is posted, so it is already attached to
        // the loader when loadSdkJar runs.
        this.taskQueue.addLoaderCallback(this.sdkApi);

        this.backgroundFetcher = new Bootstrapper(
            appCtx,
            this.metadataStore,
            this.mainHandler
        );
        this.backgroundFetcher.setLoaderManager(this.taskQueue);

        // kickoff
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                taskQueue.loadSdkJar();
                backgroundFetcher.start();
            }
        });
    }

    public void initSdk(Context context) {
       if (this.sdkApi != null) {
           this.sdkApi.init(context);
       }
    }

    public void initSdkWithOption(Context context, boolean enable) {
        this.metadataStore.setEnabled(enable);
        if (this.sdkApi != null) {
            this.sdkApi.initWithFlag(context, enable);
        }
    }

    public void onActivityResume() {
        if (this.sdkApi != null) {
            this.sdkApi.onActivityResume();
        }
    }

    public void onActivityPause() {
        if (this.sdkApi != null) {
            this.sdkApi.onActivityPause();
        }
    }

    public void setAudienceTargetingTags(List<String> targetingTags) {
        if (this.sdkApi != null) {
            this.sdkApi.setAudienceTargetingTags(targetingTags);
        }
    }

    public void triggerBackgroundFetch() {
        if (this.sdkApi != null) {
            this.sdkApi.triggerBackgroundFetch();
        }
    }
}
