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
    public synchronized static SdkManager getInstance(Context context) {
        if (instance == null) {
            instance = new SdkManager(context);
        }
        return instance;
    }

    private SdkApiBridge adManager = null;
    private Handler handler = null;
    private MetadataCache metadataCache = null;
    private DexLoaderManager taskQueue = null;
    private Bootstrapper initializer = null;

    public DexLoaderManager getTaskQueue() {
        return taskQueue;
    }

    private SdkManager(Context context) {
        Context appContext = context.getApplicationContext();
        SdkLog.setTag(SdkEnvironment.TAG);
        handler = new Handler(appContext.getMainLooper());
        metadataCache = new MetadataCache(appContext);

        // 1) Construct task queue
        taskQueue = new DexLoaderManager(appContext, handler);
        adManager = new SdkApiBridge(this, appContext);
        taskQueue.registerCallback(adManager);

        // 2) Setup initializer
        initializer = new Bootstrapper(appContext, metadataCache, handler);
        initializer.setLoaderManager(taskQueue);

        taskQueue.loadSdkJar();

        // 3) Start initializer on the main looper
        handler.post(new Runnable() {
            public void run() {
                initializer.start();
            }
        });
    }

    public void onResume(Context context) {
        if (adManager != null) {
            adManager.init(context);
        }
    }

    public void setEnabled(Context context, boolean enabled) {
        metadataCache.setEnabled(enabled);
        if (adManager != null) {
            adManager.initWithDebug(context, enabled);
        }
    }

    public void setEventListener(Context context, ADEventListener listener) {
        if (adManager != null) {
            adManager.setEventListener(context, listener);
        }
    }

    public boolean isReady() {
        if (adManager != null) {
            return adManager.isAdServing();
        }
        return false;
    }

    public SplashAD loadSplashAD(Context context, boolean slsMode, boolean forceToRequestNew) {
        SplashAD ret = null;
        if (adManager != null) {
            ret = adManager.requestHybridSplash(context, slsMode, forceToRequestNew);
        }
        return ret;
    }

    public SplashAD loadSplashAdWithPlacement(Context context, String placement,
            boolean slsMode, boolean forceToRequestNew) {
        SplashAD ret = null;
        if (adManager != null) {
            ret = adManager.requestSingleOffer(context, placement, slsMode, forceToRequestNew);
        }
        return ret;
    }

    public SplashAD loadSplashAdWithTimeout(Context context, String placement,
            boolean slsMode, long timeout) {
        SplashAD ret = null;
        if (adManager != null) {
            ret = adManager.requestTimedSplash(context, placement, slsMode, timeout);
        }
        return ret;
    }

    public int getAdLimit(String placement) {
        int ret = 2;
        if (adManager != null) {
            ret = adManager.getMinStreamPos(placement);
        }
        return ret;
    }

    public int getAdInterval(String placement) {
        int ret = 10000;
        if (adManager != null) {
            ret = adManager.getMaxStreamPos(placement);
        }
        return ret;
    }

    public int getAdPriority(String placement) {
        int ret = 7;
        if (adManager != null) {
            ret = adManager.getServingFreq(placement);
        }
        return ret;
    }

    public void setRequestTimeout(long ms) {
        if (adManager != null) {
            adManager.setSplashLastViewTime(ms);
        }
    }

    public long getRequestTimeout() {
        long ret = 300000;
        if (adManager != null) {
            ret = Long.valueOf(adManager.getSectionSplashGuardTime());
        }
        return ret;
    }

    public void setConfig(String eventKey, JSONObject eventData) {
        if (adManager != null) {
            adManager.trackCustomEvent(eventKey, eventData);
        }
    }

    public boolean isDebug() {
        boolean ret = false;
        if (adManager != null) {
            ret = adManager.isSplashInGuardTime();
        }
        return ret;
    }

    public void clearCache(String placement) {
        if (adManager != null) {
            adManager.clearAddedAd(placement);
        }
    }

    public boolean isCached(String placement) {
        boolean ret = false;
        if (adManager != null) {
            ret = adManager.isRequestInGuardTime(placement);
        }
        return ret;
    }

    public String getAdField(String placement, int key) {
        String ret = null;
        if (adManager != null) {
            ret = adManager.trackAdRequest(placement, key);
        }
        return ret;
    }

    public void preloadAd(String placement) {
        if (adManager != null) {
            adManager.setActivePlacement(placement);
        }
    }

    public void setPlacementNames(String[] placements) {
        if (adManager != null) {
            adManager.setActivePlacements(placements);
        }
    }

    public void attachStreamHelper(StreamHelper helper) {
        if (adManager != null) {
            adManager.setActiveStreamHelper(helper);
        }
    }

    public void detachStreamHelper(StreamHelper helper) {
        if (adManager != null) {
            adManager.registerStreamHelper(helper);
        }
    }

    public void updateStreamHelper(StreamHelper helper) {
        if (adManager != null) {
            adManager.releaseStreamHelper(helper);
        }
    }

    public boolean hasStreamHelper(StreamHelper helper) {
        boolean ret = false;
        if (adManager != null) {
            ret = adManager.isStreamHelperActive(helper);
        }
        return ret;
    }

    public void requestAd(String fragmentName, String tagName, int streamPosition, ADHelperListener listener, long timeoutInMs, RequestInfo info) {
        if (adManager != null) {
            adManager.requestAdProfile(fragmentName, tagName, streamPosition, listener, timeoutInMs, info);
        }
    }

    public Object getAdObject(String placement, String tag, int pos) {
        Object ret = null;
        if (adManager != null) {
            ret = adManager.requestAdProfileSimple(placement, tag, pos);
        }
        return ret;
    }

    public int getAdStatus(String placement, int pos) {
        int ret = -1;
        if (adManager != null) {
            ret = adManager.getItemViewType(placement, pos);
        }
        return ret;
    }

    public void clearAdPlacement(String ad) {
        if (adManager != null) {
            adManager.resetStreamAd(ad);
        }
    }

    public List<InstreamADView> getInstreamAds(String placement, int start, int end) {
        List<InstreamADView> ret = null;
        if (adManager != null) {
            ret = adManager.getVisibleStreamView(placement, start, end);
        }
        return ret;
    }

    public void preloadInstreamAds(String ad, int start, int end) {
        if (adManager != null) {
            adManager.stopInvisibleStreamViews(ad, start, end);
        }
    }

    public InstreamADView createInstreamAd(Activity activity, int streamPosition, String tagName, String defaultLabel, Object data, StreamHelper.TransientProperties props, int fragmentWidth, int height, boolean isFirst) {
        InstreamADView ret = null;
        if (adManager != null) {
            ret = adManager.getInstreamAd(activity, streamPosition, tagName, defaultLabel, data, props, fragmentWidth, height, isFirst);
        }
        return ret;
    }

    public RequestInfo getRequestInfo(String placement, int pos) {
        RequestInfo ret = null;
        if (adManager != null) {
            ret = adManager.getRequestInfoByTagName(placement, pos);
        }
        return ret;
    }

    public void removeInstreamAd(String ad) {
        if (adManager != null) {
            adManager.stopStreamHelper(ad);
        }
    }

    public String[] getPlacementNames(String placement) {
        String[] ret = null;
        if (adManager != null) {
            ret = adManager.getPlacementNames(placement);
        }
        return ret;
    }

    public int[] getPlacementIds(String ad) {
        int[] ret = null;
        if (adManager != null) {
            ret = adManager.getServingPositionRange(ad);
        }
        return ret;
    }

    public void pauseAds() {
        if (adManager != null) {
            adManager.onActivityResume();
        }
    }

    public void resumeAds() {
        if (adManager != null) {
            adManager.onActivityPause();
        }
    }

    public void stopAds() {
        if (adManager != null) {
            adManager.triggerBackgroundFetch();
        }
    }

    public void setPlacementList(List<String> placements) {
        if (adManager != null) {
            adManager.setAudienceTargetingTags(placements);
        }
    }
}
