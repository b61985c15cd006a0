package com.torrobex.sdk.prefetch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.torrobex.sdk.ADEventListener;
import com.torrobex.sdk.SplashAD;
import com.torrobex.sdk.cache.DurationTracker;
import com.torrobex.sdk.cache.RequestGuard;
import com.torrobex.sdk.cache.StreamViewPool;
import com.torrobex.sdk.config.AdResponse;
import com.torrobex.sdk.event.EventType;
import com.torrobex.sdk.event.NetworkType;
import com.torrobex.sdk.image.BitmapLoader;
import com.torrobex.sdk.layout.AdSource;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdGroup;
import com.torrobex.sdk.model.AdListState;
import com.torrobex.sdk.prefetch.SdkController.ContextState;

import java.util.List;

import org.json.JSONObject;

/**
 * The core's one instance: it builds the engine (the ad source, the event bus, the controller with
 * its handlers, the profile loader, the video player, the trigger throttle, the request guard and
 * the session tracker), starts it, and is what the helpers, cards and splash call.
 */
public class AdManager {

    /**
     * Options of a profile request, passed on to the profile store.
     */
    public static class LoadOptions {
    }

    /**
     * The small values the request guard keeps: the time of each placement's last request.
     */
    public static class Store {
        private SharedPreferences prefs = null;
        private AdSource source = null;

        Store(Context context, AdSource source) {
            this.prefs = context.getSharedPreferences(AdSource.PREFS, Context.MODE_PRIVATE);
            this.source = source;
        }

        /**
         * 0 when nothing was stored.
         */
        public long getLong(String key) {
            return prefs.getLong(key, 0);
        }

        public void putLong(String key, long value) {
            prefs.edit().putLong(key, value).apply();
        }

        public AdResponse getAdResponse() {
            return source.getAdResponse();
        }
    }

    private static final long UNLOCK_INTERVAL = 5000L;
    private static AdManager instance = null;

    private Context context = null;
    private AdSource source = null;
    private EventDispatcher bus = null;
    private SdkController controller = null;
    private BitmapLoader bitmapLoader = null;
    private AdProfileLoader profileLoader = null;
    private VideoPlayer videoPlayer = null;
    private TriggerThrottle throttle = null;
    private RequestGuard guard = null;
    private DurationTracker sessionTracker = null;
    private StreamViewPool streamViewPool = new StreamViewPool();
    private ADEventListener eventListener = null;
    private SplashAD.SplashAdListener splashListener = null;

    public static synchronized AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager(context.getApplicationContext());
        }
        return instance;
    }

    private AdManager(Context context) {
        this.context = context;
        this.source = new AdSource(context);
        this.bus = new EventDispatcher();
        this.controller = new SdkController(context, bus, source);
        this.bitmapLoader = new BitmapLoader();
        this.profileLoader = new AdProfileLoader(controller, source, bitmapLoader);
        bus.register(controller);
        bus.register(profileLoader);
        this.videoPlayer = new VideoPlayer(context);
        this.throttle = new TriggerThrottle(source, bus);
        this.guard = new RequestGuard(source, new Store(context, source));
        this.sessionTracker = new DurationTracker(new DurationTracker.Listener() {
            @Override
            public void onStart() {
                controller.getSessionState().setVisibility(ContextState.Visibility.FOREGROUND);
                dispatch(EventDispatcher.EventType.SESSION_START, null);
            }

            @Override
            public void onStop(int duration) {
                controller.getSessionState().setVisibility(ContextState.Visibility.BACKGROUND);
                Bundle data = new Bundle();
                data.putInt("duration", duration);
                dispatch(EventDispatcher.EventType.SESSION_END, data);
            }
        });

        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notifyNetwork();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        notifyNetwork();
        controller.startInit();
        // profile requests still waiting after 5 s fail
        controller.getMessageHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dispatch(EventDispatcher.EventType.TASK_UNLOCK_REQUEST_POOL, null);
                controller.getMessageHandler().postDelayed(this, UNLOCK_INTERVAL);
            }
        }, UNLOCK_INTERVAL);
    }

    private void dispatch(EventDispatcher.EventType type, Bundle data) {
        Bundle event = data != null ? data : new Bundle();
        event.putInt("type", type.ordinal());
        bus.dispatch(event);
    }

    private void notifyNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Bundle data = new Bundle();
        data.putInt("network", NetworkType.fromNetworkInfo(connectivity.getActiveNetworkInfo()));
        dispatch(EventDispatcher.EventType.NETWORK_CHANGED, data);
    }

    /***************************************************************
     * App lifecycle
     ***************************************************************/

    /**
     * An activity of the app shows; the first one opens a session.
     */
    public void onActivityResume() {
        sessionTracker.start();
    }

    /**
     * An activity of the app hides; 2 s after the last one the session closes.
     */
    public void onActivityPause() {
        sessionTracker.stop();
    }

    /**
     * Runs the background fetch, which refreshes the ad list.
     */
    public void handleSchedule() {
        dispatch(EventDispatcher.EventType.TASK_BACKGROUND_FETCH, null);
    }

    public ContextState getContextState() {
        return controller.getSessionState();
    }

    /**
     * The current time as the ad source sees it, in ms.
     */
    public long getRuntimeState() {
        return source.getCurrentTimeMs();
    }

    /***************************************************************
     * Serving
     ***************************************************************/

    public AdProfileLoader getProfileLoader() {
        return profileLoader;
    }

    public AdGroup getAdGroup(String placement) {
        return source.getAdGroup(placement);
    }

    /**
     * Every profile of the ad list, or null before one is in.
     */
    public List<ADProfile> getProfiles() {
        return source.getProfiles();
    }

    public List<AdGroup> getAdGroups() {
        return source.getAdGroups();
    }

    /**
     * In test mode the ad list of the TEST category is fetched.
     */
    public void setTestMode(boolean testMode) {
        source.setTestMode(testMode);
    }

    /**
     * The ad list's category in place of the geographic one; null gives that back.
     */
    public void setCustomCategory(String category) {
        source.setCustomCategory(category);
    }

    public AdResponse getAdResponse() {
        return source.getAdResponse();
    }

    /**
     * Ads are served once a serving config is in.
     */
    public boolean isAdEnabled() {
        return source.getAdResponse() != null;
    }

    /**
     * The placement is on screen: its ad group prefetches first.
     */
    public void setActivePlacement(String placement) {
        Bundle data = new Bundle();
        data.putString("placement", placement);
        dispatch(EventDispatcher.EventType.ACTIVE_PLACEMENT, data);
    }

    /**
     * True while the placement's last request is within its guard time, or when no ad group
     * names the placement.
     */
    public boolean isPlacementBlocked(String placement) {
        return guard.isInGuardTime(placement);
    }

    /**
     * Records a request of the placement at the given position: it starts the guard time and is
     * counted.
     */
    public void recordRequest(String placement, int position) {
        guard.recordRequest(placement, System.currentTimeMillis());
        Bundle data = new Bundle();
        data.putString("placement", placement);
        data.putInt("place", position);
        dispatch(EventDispatcher.EventType.AD_REQUEST, data);
    }

    public int getPrefetchCount(String placement) {
        return streamSetting(placement, "prefetch_count", 7);
    }

    public int getMinAdPosition(String placement) {
        return streamSetting(placement, "min_position", 2);
    }

    public int getMaxAdCount(String placement) {
        return streamSetting(placement, "max_count", 1000000);
    }

    private int streamSetting(String placement, String key, int fallback) {
        AdResponse response = source.getAdResponse();
        return response == null ? fallback : response.getStreamSetting(placement, key, fallback);
    }

    public AdListState getAdListState() {
        return source.getAdListState();
    }

    public void resetFetchState() {
        source.setAdListState(AdListState.NONE);
    }

    /***************************************************************
     * Display
     ***************************************************************/

    public VideoPlayer getVideoPlayer() {
        return videoPlayer;
    }

    public StreamViewPool getStreamViewPool() {
        return streamViewPool;
    }

    /**
     * The loader whose cache holds the prefetched images under "<profile id>_<file name>".
     */
    public BitmapLoader getBitmapLoader() {
        return bitmapLoader;
    }

    public String getMarqueeText() {
        AdResponse response = source.getAdResponse();
        return response == null ? null : response.getMarqueeText();
    }

    /***************************************************************
     * Events
     ***************************************************************/

    /**
     * An event of a shown ad (profile id, its position, the placement, the showing view's key, the
     * element, "*" for any): runs the profile's trigger response, at most every 15 s unless it is
     * repeatable.
     */
    public synchronized void trackEvent(int profileId, int position, String placement, String key,
            String element, EventType event) {
        throttle.trigger(profileId, position, placement, key, element, event);
    }

    /**
     * The app's listener of impressions and clicks, told by the ad event handler.
     */
    public void setEventListener(ADEventListener listener) {
        this.eventListener = listener;
    }

    public ADEventListener getEventListener() {
        return eventListener;
    }

    /**
     * The listener of the splash on screen, told when it closes.
     */
    public void setSplashListener(SplashAD.SplashAdListener listener) {
        this.splashListener = listener;
    }

    public SplashAD.SplashAdListener getSplashListener() {
        return splashListener;
    }

    /**
     * An event of the app's own, stored with its data and uploaded with the others.
     */
    public void trackEvent(String name, JSONObject data) {
        Bundle event = new Bundle();
        event.putString("tag", name);
        event.putString("data", data == null ? null : data.toString());
        dispatch(EventDispatcher.EventType.EVENT_TRACKING, event);
    }

    /**
     * A video run ended: reported as a VIDEO_VIEW of the ms played and the percent of the video.
     */
    public void notifyProgress(VideoPlayer.PlaybackTracker tracker, int playMs, int percent) {
        Bundle data = new Bundle();
        data.putInt("item_id", tracker.profileId);
        data.putInt("duration", playMs);
        data.putInt("percent", percent);
        data.putInt("position", tracker.slot);
        data.putInt("width", tracker.width);
        data.putInt("height", tracker.height);
        data.putBoolean("audible", tracker.audible);
        dispatch(EventDispatcher.EventType.VIDEO_VIEW, data);
    }
}
