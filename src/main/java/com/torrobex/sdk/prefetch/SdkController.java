/*
 * Central coordinator that owns the config, session state, asset cache, prefetch scheduler, event
 * tracker, download strategy and a background HandlerThread. As an EventListener for every type in
 * ALL_EVENTS, onEvent turns each Bundle into a Message whose what is the bundle's "type" int, and
 * the scheduler thread routes it through a SparseArray to one of six handler objects keyed by
 * EventType ordinal. The helpers are built with this controller and reach shared state through its
 * getters. onAssetReady is the common finish path for downloads: it marks the profile READY in the
 * config, records and tracks it, then tells the listener.
 */
package com.torrobex.sdk.prefetch;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.SparseArray;

import com.torrobex.sdk.listener.TrackListener;
import com.torrobex.sdk.config.AdResponse;
import com.torrobex.sdk.config.SdkSettings;
import com.torrobex.sdk.download.AssetCache;
import com.torrobex.sdk.event.BundleFactory;
import com.torrobex.sdk.event.EventTracker;
import com.torrobex.sdk.handler.AdEventHandler;
import com.torrobex.sdk.handler.InitHandler;
import com.torrobex.sdk.handler.NetworkHandler;
import com.torrobex.sdk.handler.SessionEventHandler;
import com.torrobex.sdk.handler.SessionHandler;
import com.torrobex.sdk.handler.TrackingHandler;
import com.torrobex.sdk.layout.AdSource;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.ProfileState;
import com.torrobex.sdk.prefetch.EventDispatcher.EventListener;
import com.torrobex.sdk.prefetch.EventDispatcher.EventType;
import com.torrobex.sdk.util.AdTracker;
import com.torrobex.sdk.util.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public class SdkController implements EventListener {

    /**
     * Mutable holder with no synchronization; it starts in BACKGROUND with a null activeId, so
     * PrefetchScheduler treats no placement as active until these change.
     */
    public static class ContextState {
        public enum Visibility {
            UNKNOWN,
            FOREGROUND,
            BACKGROUND;
        }

        /**
         * Passed by PrefetchScheduler into AdValidator.isFiltered for each profile.
         */
        private int count = 0;
        private int networkType = 0;
        private Visibility visibility = Visibility.BACKGROUND;
        /**
         * Read by PrefetchScheduler as a group id to look up in the config.
         */
        private String activeId = null;
        private String pendingId = null;

        public void setCount(int count) {
            this.count = count;
        }

        public int getCount() {
            return this.count;
        }

        /**
         * An event.NetworkType code.
         */
        public void setNetworkType(int networkType) {
            this.networkType = networkType;
        }

        public int getNetworkType() {
            return this.networkType;
        }

        public void setVisibility(Visibility visibility) {
            this.visibility = visibility;
        }

        public Visibility getVisibility() {
            return this.visibility;
        }

        public String getActiveId() {
            return this.activeId;
        }

        public void setActiveId(String id) {
            this.activeId = id;
        }

        public String getPendingId() {
            return this.pendingId;
        }

        public void setPendingId(String id) {
            this.pendingId = id;
        }
    }

    /**
     * Implemented by each registered handler; called on the scheduler thread with the routed
     * message.
     */
    public interface MessageHandler {

        public void handleMessage(Message msg);
    }

    /**
     * onProfile runs on whichever thread called onAssetReady, which may be the scheduler thread or
     * a download callback.
     */
    public interface ProfileListener {
        public void onProfile(ADProfile profile);
    }

    // device/os/app information
    private Context context = null;

    // current state regarding foreground or background
    private ContextState sessionState = null;

    // used to broadcast the message from upstream thread/component
    private EventDispatcher bus = null;

    // helper class to manage all related work in background
    private AssetCache assetCache = null;

    // current view of the local copy of the target bundle
    private AdSource config = null;

    // helper to schedule prefetch tasks
    private PrefetchScheduler prefetcher = null;

    // helper to do task execution
    private HttpFetcher taskRunner = null;

    // helper to track fetched profiles
    private EventTracker eventTracker = null;

    private TrackListener adCallback = null;

    // provides the current download strategy
    private DownloadStrategyManager downloadStrategy = null;

    // mapping between thread message and corresponding handler
    private SparseArray<MessageHandler> handlers = null;

    // thread message handler
    private Handler messageHandler = null;

    // thread message loop internally
    private HandlerThread schedulerThread = null;

    // listener notified when a profile becomes ready
    private ProfileListener listener = null;

    /**
     * config must be non-null: it is read here and again by the PrefetchScheduler constructor.
     */
    public SdkController(Context context, EventDispatcher bus, AdSource config) {
        this.context = context;
        this.bus = bus;
        this.config = config;

        this.sessionState = new ContextState();
        this.taskRunner = new HttpFetcher();
        // Fallback limits when no ad response exists yet: 300 * 1024 * 1024 = 314,572,800 bytes
        // for memory and 50 MiB for disk; the local named cacheQuota carries the disk limit.
        long size = 300L * 1024L * 1024L;
        long cacheQuota = 50L * 1024L * 1024L;
        if (config.getAdResponse() != null) {
            size = config.getAdResponse().getCacheMemoryLimit();
            cacheQuota = config.getAdResponse().getCacheDiskLimit();
        }
        this.assetCache = new AssetCache(this.context, size, cacheQuota);
        // Built after config is assigned because its constructor reads enabled, quota and ready
        // from it; it reads the download strategy only when a prefetch runs, so creating that
        // later is fine.
        this.prefetcher = new PrefetchScheduler(this);

        this.eventTracker = new EventTracker(this);

        this.downloadStrategy = new DownloadStrategyManager(this);

        // initialize threads
        this.schedulerThread = new HandlerThread("SchedulerThread", Process.THREAD_PRIORITY_BACKGROUND);
        this.schedulerThread.start();
        // Messages whose what has no registered handler are dropped silently.
        this.messageHandler = new Handler(this.schedulerThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                MessageHandler handler = handlers.get(msg.what);
                if (handler != null) {
                    handler.handleMessage(msg);
                }
            }
        };

        // initialize tracker helper
        this.messageHandler.post(new Runnable() {

            @Override
            public void run() {
                eventTracker.start();
            }
        });

        registerHandlers();
    }

    /**
     * Instance initializers run before the constructor body, so each handler receives this before
     * context, config or the other components are assigned.
     */
    private InitHandler initHandler = new InitHandler(this);
    private SessionHandler dataHandler = new SessionHandler(this);
    private SessionEventHandler sessionHandler = new SessionEventHandler(this);
    private AdEventHandler adHandler = new AdEventHandler(this);
    private NetworkHandler networkHandler = new NetworkHandler(this);
    private TrackingHandler trackingHandler = new TrackingHandler(this);

    /**
     * Keys are EventType ordinals, the same numbers onEvent puts into Message.what from the
     * bundle's "type", so senders must store the ordinal there; several types share one handler
     * object.
     */
    private void registerHandlers() {
        handlers = new SparseArray<MessageHandler>();

        // Events for initial setup
        handlers.put(EventType.SDK_INIT.ordinal(), initHandler);
        handlers.put(EventType.SDK_FINI.ordinal(), initHandler);
        handlers.put(EventType.TASK_ADPREVIEW.ordinal(), initHandler);
        handlers.put(EventType.TASK_SNAPSHOT.ordinal(), initHandler);
        handlers.put(EventType.TASK_DOWNLOAD_PREVIEW_OK.ordinal(), initHandler);
        // Events for session management
        handlers.put(EventType.SESSION_START.ordinal(), sessionHandler);
        handlers.put(EventType.SESSION_END.ordinal(), sessionHandler);
        handlers.put(EventType.TASK_BACKGROUND_FETCH.ordinal(), sessionHandler);

        // Events for data related activity
        handlers.put(EventType.DATA_ADLIST_CHANGED.ordinal(), dataHandler);
        handlers.put(EventType.DATA_SERVING_CFG_CHANGED.ordinal(), dataHandler);
        handlers.put(EventType.DATA_PH_CFG_CHANGED.ordinal(), dataHandler);
        handlers.put(EventType.DATA_ASSET_READY.ordinal(), dataHandler);
        handlers.put(EventType.ACTIVE_PLACEMENT.ordinal(), dataHandler);

        // Events that cause internal state change
        handlers.put(EventType.AD_EVENT.ordinal(), adHandler);

        // Events for ad event handling
        handlers.put(EventType.AD_REQUEST.ordinal(), adHandler);
        handlers.put(EventType.AD_REMOVE.ordinal(), adHandler);
        handlers.put(EventType.VIDEO_VIEW.ordinal(), adHandler);

        // Events for network change
        handlers.put(EventType.NETWORK_CHANGED.ordinal(), networkHandler);
        handlers.put(EventType.DOWNLOAD_STRATEGY_CHANGED.ordinal(), networkHandler);

        handlers.put(EventType.EVENT_TRACKING.ordinal(), trackingHandler);
    }

    public void setListener(final ProfileListener listener) {
        this.listener = listener;
    }

    public Context getContext() {
        return this.context;
    }

    public ContextState getSessionState() {
        return this.sessionState;
    }

    public Handler getMessageHandler() {
        return this.messageHandler;
    }

    public EventDispatcher getBus() {
        return this.bus;
    }

    public AdSource getConfig() {
        return this.config;
    }

    public HttpFetcher getTaskRunner() {
        return this.taskRunner;
    }

    public AssetCache getAssetCache() {
        return this.assetCache;
    }

    public DownloadStrategyManager getDownloadStrategy() {
        return this.downloadStrategy;
    }

    public EventTracker getEventTracker() {
        return this.eventTracker;
    }

    public int getVersion() {
        if (this.config != null) {
            return this.config.getVersion();
        }
        return -1;
    }

    public PrefetchScheduler getPrefetcher() {
        return this.prefetcher;
    }

    /**
     * Also forwarded to the event tracker, so its reports and the prefetch download errors go to
     * the same listener.
     */
    public void setAdCallback(TrackListener listener) {
        this.adCallback = listener;
        this.eventTracker.setListener(this.adCallback);
    }

    public TrackListener getAdCallback() {
        return this.adCallback;
    }

    /**
     * Delegates to adHandler; PrefetchScheduler adds this to the slot count to pick the current
     * slot.
     */
    public int getImpressionCount(String placementId) {
        return adHandler.getImpressionCount(placementId);
    }

    public void startInit() {
        this.initHandler.start();
    }

    public void startSession() {
        this.sessionHandler.start();
    }

    public Map<String, Integer> getAdCounts() {
        return adHandler.getImpressionCounts();
    }

    /**
     * Order of steps: state becomes READY first, so later download callbacks for the same profile
     * see READY and return, then fetch tracking, AdTracker, and finally the listener.
     */
    public void onAssetReady(final ADProfile profile) {
        if (SdkSettings.isDevelop) {
            Logger.info("Profile[%d][%s] is ready", profile.getId(), profile.getProfileType());
        }

        this.config.setProfileState(profile, ProfileState.READY);

        JSONObject json = BundleFactory.toJson(profile);

        this.eventTracker.trackFetch(json);

        AdTracker.track(this.config, this.bus, profile);
        if (this.listener != null) {
            this.listener.onProfile(profile);
        }
    }

    @Override
    public void onEvent(Bundle data) {
        // Message.obtain binds the message to the scheduler handler, so sendToTarget queues it
        // onto that thread and the whole bundle travels as its data.
        Message msg = Message.obtain(this.messageHandler, data.getInt("type"));
        msg.setData(data);
        msg.sendToTarget();
    }

    /**
     * Each of these 20 types also has an entry in registerHandlers; a type added to only one of
     * the two lists either never arrives or is dropped by the null check.
     */
    private final EventType[] ALL_EVENTS = {
        EventType.SDK_INIT,
        EventType.SDK_FINI,
        EventType.SESSION_START,
        EventType.SESSION_END,
        EventType.DATA_ADLIST_CHANGED,
        EventType.DATA_SERVING_CFG_CHANGED,
        EventType.DATA_PH_CFG_CHANGED,
        EventType.DATA_ASSET_READY,
        EventType.ACTIVE_PLACEMENT,
        EventType.TASK_BACKGROUND_FETCH,
        EventType.TASK_ADPREVIEW,
        EventType.TASK_SNAPSHOT,
        EventType.TASK_DOWNLOAD_PREVIEW_OK,
        EventType.DOWNLOAD_STRATEGY_CHANGED,
        EventType.AD_EVENT,
        EventType.AD_REQUEST,
        EventType.AD_REMOVE,
        EventType.VIDEO_VIEW,
        EventType.NETWORK_CHANGED,
        EventType.EVENT_TRACKING
    };

    @Override
    public List<EventType> getEventTypes() {
        // Arrays.asList gives a fixed-size list backed by this array.
        return Arrays.asList(ALL_EVENTS);
    }

    public AdResponse getAppConfig() {
        if (this.config != null) {
            return config.getAdResponse();
        }
        return null;
    }

    /**
     * The executor and the lock both belong to adHandler and are shared with whoever calls these.
     */
    public ExecutorService getExecutor() {
        return this.adHandler.getExecutor();
    }

    public Object getLock() {
        return this.adHandler.getLock();
    }
}
