/*
 * Gives the app one shared entry point to the ad SDK, built from the application context of the
 * first caller. The constructor wires up a task queue, an API bridge registered as the queue's
 * callback, and a bootstrapper that uses the same queue. It then starts loading the SDK jar and
 * posts the bootstrapper's start to the main looper. Every public call after that is forwarded to
 * the bridge. When no bridge is set, a call does nothing, or returns a fixed fallback, null or
 * false.
 */
package com.torrobex.sdk.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.torrobex.sdk.ADEventListener;
import com.torrobex.sdk.ADHelperListener;
import com.torrobex.sdk.InstreamADView;
import com.torrobex.sdk.RequestInfo;
import com.torrobex.sdk.SplashAD;
import com.torrobex.sdk.StreamHelper;
import com.torrobex.sdk.config.SdkEnvironment;
import com.torrobex.sdk.proxy.DexLoaderManager;
import com.torrobex.sdk.proxy.SdkApiBridge;
import com.torrobex.sdk.utility.Bootstrapper;
import com.torrobex.sdk.utility.SdkLog;

import java.util.List;

import org.json.JSONObject;

public class SdkManager {
    private static volatile SdkManager instance = null;
    /**
     * Synchronized, so concurrent first calls build only one instance; every later call returns it
     * and ignores the context passed in.
     */
    public synchronized static SdkManager getInstance(Context context) {
        if (instance == null) {
            instance = new SdkManager(context);
        }
        return instance;
    }

    private SdkApiBridge apiBridge = null;
    private Handler handler = null;
    private MetadataCache metadataCache = null;
    private DexLoaderManager taskQueue = null;
    private Bootstrapper initializer = null;

    public DexLoaderManager getTaskQueue() {
        return taskQueue;
    }

    private SdkManager(Context context) {
        // Only the application context is used, so the singleton does not hold on to an activity.
        Context appContext = context.getApplicationContext();
        SdkLog.setTag(SdkEnvironment.TAG);
        // This main-looper handler is handed to the queue and the bootstrapper, and is used below
        // to start the bootstrapper.
        handler = new Handler(appContext.getMainLooper());
        metadataCache = new MetadataCache(appContext);

        // 1) Construct task queue
        taskQueue = new DexLoaderManager(appContext, handler);
        apiBridge = new SdkApiBridge(this, appContext);
        // Registration comes before loadSdkJar, so the bridge is already the queue's callback when
        // the load begins.
        taskQueue.registerCallback(apiBridge);

        // 2) Setup initializer
        initializer = new Bootstrapper(appContext, metadataCache, handler);
        // The bootstrapper works on the same queue the bridge is registered with.
        initializer.setLoaderManager(taskQueue);

        taskQueue.loadSdkJar();

        // 3) Start initializer on the main looper
        handler.post(new Runnable() {
            public void run() {
                initializer.start();
            }
        });
    }

    /**
     * Passes the caller's context to the bridge, unlike the constructor, which uses only the
     * application context.
     */
    public void onResume(Context context) {
        if (apiBridge != null) {
            apiBridge.init(context);
        }
    }

    public void setEnabled(Context context, boolean enabled) {
        // The enabled flag reaches the metadata cache even without a bridge, and is then passed to
        // the bridge's initWithDebug.
        metadataCache.setEnabled(enabled);
        if (apiBridge != null) {
            apiBridge.initWithDebug(context, enabled);
        }
    }

    public void setEventListener(Context context, ADEventListener listener) {
        if (apiBridge != null) {
            apiBridge.setEventListener(context, listener);
        }
    }

    /**
     * False without a bridge; otherwise the bridge decides whether ads are being served.
     */
    public boolean isReady() {
        if (apiBridge != null) {
            return apiBridge.isAdServing();
        }
        return false;
    }

    /**
     * Null without a bridge; both flags are passed through unchanged.
     */
    public SplashAD loadSplashAD(Context context, boolean slsMode, boolean forceToRequestNew) {
        SplashAD ret = null;
        if (apiBridge != null) {
            ret = apiBridge.requestHybridSplash(context, slsMode, forceToRequestNew);
        }
        return ret;
    }

    public SplashAD loadSplashAdWithPlacement(Context context, String placement,
            boolean slsMode, boolean forceToRequestNew) {
        SplashAD ret = null;
        if (apiBridge != null) {
            ret = apiBridge.requestSingleOffer(context, placement, slsMode, forceToRequestNew);
        }
        return ret;
    }

    public SplashAD loadSplashAdWithTimeout(Context context, String placement,
            boolean slsMode, long timeout) {
        SplashAD ret = null;
        if (apiBridge != null) {
            ret = apiBridge.requestTimedSplash(context, placement, slsMode, timeout);
        }
        return ret;
    }

    /**
     * Without a bridge these three getters return 2, 10000 and 7; with one, they return the
     * bridge's values for the placement.
     */
    public int getMinStreamPos(String placement) {
        int ret = 2;
        if (apiBridge != null) {
            ret = apiBridge.getMinStreamPos(placement);
        }
        return ret;
    }

    public int getMaxStreamPos(String placement) {
        int ret = 10000;
        if (apiBridge != null) {
            ret = apiBridge.getMaxStreamPos(placement);
        }
        return ret;
    }

    public int getServingFreq(String placement) {
        int ret = 7;
        if (apiBridge != null) {
            ret = apiBridge.getServingFreq(placement);
        }
        return ret;
    }

    public void setSplashLastViewTime(long time) {
        if (apiBridge != null) {
            apiBridge.setSplashLastViewTime(time);
        }
    }

    /**
     * Without a bridge this returns 300000.
     */
    public long getSplashGuardTime() {
        long ret = 300000;
        if (apiBridge != null) {
            ret = Long.valueOf(apiBridge.getSectionSplashGuardTime());
        }
        return ret;
    }

    /**
     * Sent through the bridge as a custom event; nothing is recorded without one.
     */
    public void trackEvent(String name, JSONObject data) {
        if (apiBridge != null) {
            apiBridge.trackCustomEvent(name, data);
        }
    }

    public boolean isSplashInGuardTime() {
        boolean ret = false;
        if (apiBridge != null) {
            ret = apiBridge.isSplashInGuardTime();
        }
        return ret;
    }

    public void clearAddedAd(String helperKey) {
        if (apiBridge != null) {
            apiBridge.clearAddedAd(helperKey);
        }
    }

    public boolean isRequestInGuardTime(String placement) {
        boolean ret = false;
        if (apiBridge != null) {
            ret = apiBridge.isRequestInGuardTime(placement);
        }
        return ret;
    }

    /**
     * Null without a bridge, so callers must be ready for a missing result.
     */
    public String trackAdRequest(String placement, int place) {
        String ret = null;
        if (apiBridge != null) {
            ret = apiBridge.trackAdRequest(placement, place);
        }
        return ret;
    }

    public void setActivePlacement(String placement) {
        if (apiBridge != null) {
            apiBridge.setActivePlacement(placement);
        }
    }

    public void setActivePlacements(String[] placements) {
        if (apiBridge != null) {
            apiBridge.setActivePlacements(placements);
        }
    }

    public void setActiveStreamHelper(StreamHelper helper) {
        if (apiBridge != null) {
            apiBridge.setActiveStreamHelper(helper);
        }
    }

    public void registerStreamHelper(StreamHelper helper) {
        if (apiBridge != null) {
            apiBridge.registerStreamHelper(helper);
        }
    }

    public void releaseStreamHelper(StreamHelper helper) {
        if (apiBridge != null) {
            apiBridge.releaseStreamHelper(helper);
        }
    }

    public boolean isStreamHelperActive(StreamHelper helper) {
        boolean ret = false;
        if (apiBridge != null) {
            ret = apiBridge.isStreamHelperActive(helper);
        }
        return ret;
    }

    /**
     * This form hands the listener, timeout and request info to the bridge and returns nothing.
     * The three-argument form below returns the bridge's answer directly.
     */
    public void requestAdProfile(String helperKey, String placement, int place, ADHelperListener listener, long timeout, RequestInfo info) {
        if (apiBridge != null) {
            apiBridge.requestAdProfile(helperKey, placement, place, listener, timeout, info);
        }
    }

    /**
     * Typed as Object here; null without a bridge.
     */
    public Object requestAdProfile(String helperKey, String placement, int place) {
        Object ret = null;
        if (apiBridge != null) {
            ret = apiBridge.requestAdProfileSimple(helperKey, placement, place);
        }
        return ret;
    }

    /**
     * Returns -1 without a bridge.
     */
    public int getItemViewType(String helperKey, int position) {
        int ret = -1;
        if (apiBridge != null) {
            ret = apiBridge.getItemViewType(helperKey, position);
        }
        return ret;
    }

    public void resetStreamAd(String helperKey) {
        if (apiBridge != null) {
            apiBridge.resetStreamAd(helperKey);
        }
    }

    /**
     * Returns the bridge's list for the given first and last positions, or null without a bridge.
     */
    public List<InstreamADView> getVisibleStreamViews(String helperKey, int first, int last) {
        List<InstreamADView> ret = null;
        if (apiBridge != null) {
            ret = apiBridge.getVisibleStreamView(helperKey, first, last);
        }
        return ret;
    }

    public void stopInvisibleStreamViews(String helperKey, int first, int last) {
        if (apiBridge != null) {
            apiBridge.stopInvisibleStreamViews(helperKey, first, last);
        }
    }

    /**
     * Every argument is passed through unchanged; null without a bridge.
     */
    public InstreamADView getInstreamAd(Activity activity, int place, String placement, String helperKey, Object profile, StreamHelper.TransientProperties props, int position, int listItemCount, boolean useConvertView) {
        InstreamADView ret = null;
        if (apiBridge != null) {
            ret = apiBridge.getInstreamAd(activity, place, placement, helperKey, profile, props, position, listItemCount, useConvertView);
        }
        return ret;
    }

    public RequestInfo getRequestInfo(String placement, int pos) {
        RequestInfo ret = null;
        if (apiBridge != null) {
            ret = apiBridge.getRequestInfoByTagName(placement, pos);
        }
        return ret;
    }

    public void stopStreamHelper(String helperKey) {
        if (apiBridge != null) {
            apiBridge.stopStreamHelper(helperKey);
        }
    }

    public String[] getPlacementNames(String placement) {
        String[] ret = null;
        if (apiBridge != null) {
            ret = apiBridge.getPlacementNames(placement);
        }
        return ret;
    }

    /**
     * Null without a bridge, not an empty array.
     */
    public int[] getServingPositionRange(String tag) {
        int[] ret = null;
        if (apiBridge != null) {
            ret = apiBridge.getServingPositionRange(tag);
        }
        return ret;
    }

    /**
     * Activity lifecycle hooks for the app to call; both are ignored without a bridge.
     */
    public void onActivityResume() {
        if (apiBridge != null) {
            apiBridge.onActivityResume();
        }
    }

    public void onActivityPause() {
        if (apiBridge != null) {
            apiBridge.onActivityPause();
        }
    }

    /**
     * Asks the bridge for a background fetch; does nothing without one.
     */
    public void triggerBackgroundFetch() {
        if (apiBridge != null) {
            apiBridge.triggerBackgroundFetch();
        }
    }

    /**
     * The tags list is passed to the bridge as given.
     */
    public void setAudienceTargetingTags(List<String> tags) {
        if (apiBridge != null) {
            apiBridge.setAudienceTargetingTags(tags);
        }
    }
}
