/*
 * Receives SDK messages for ad removal, video views, ad events and ad requests. It picks the
 * branch from the message's "type" ordinal and forwards each message to the host's event tracker,
 * config, prefetcher or asset cache. Ad requests are counted per ad group name in a shared map
 * guarded by two synchronized methods. Counting schedules one delayed flush on the host's message
 * handler, and the flush hands the counts to the config. Impression and click events update the
 * config, reach the app's listener on the main thread, and then run the event's trigger response.
 */
package com.torrobex.sdk.handler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torrobex.sdk.ADEventListener;
import com.torrobex.sdk.event.BundleFactory;
import com.torrobex.sdk.event.EventType;
import com.torrobex.sdk.layout.AdSource;
import com.torrobex.sdk.model.AdGroup;
import com.torrobex.sdk.model.AdGroupSet;
import com.torrobex.sdk.prefetch.AdManager;
import com.torrobex.sdk.prefetch.EventDispatcher;
import com.torrobex.sdk.prefetch.SdkController;
import com.torrobex.sdk.triggerresponse.TriggerResponse;
import com.torrobex.sdk.triggerresponse.TriggerHostFactory;
import com.torrobex.sdk.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AdEventHandler implements SdkController.MessageHandler {

    private SdkController host = null;
    /**
     * Request counts keyed by ad group name, not by placement; countImpression fills the map, and
     * flushCounts empties it only when the config accepts the counts.
     */
    private Map<String,Integer> impressionCounts = null;
    /**
     * Caches placement to ad group name; once added, an entry stays for this handler's lifetime,
     * while a placement with no group is looked up again on every request.
     */
    private Map<String,String> placementAdIds = null;
    /**
     * True while a flush is pending, so all requests within that minute share a single delayed
     * flush.
     */
    private boolean flushScheduled = false;
    private ExecutorService executor = null;
    private Object lock = null;

    public AdEventHandler(SdkController host) {

        this.host = host;
        this.impressionCounts = new HashMap<String, Integer>();
        this.placementAdIds = new HashMap<String,String>();
        // Created here and only handed out through getExecutor; nothing in this class submits work
        // to it.
        this.executor = Executors.newSingleThreadExecutor();
        // Plain monitor handed out through getLock; the synchronized methods in this class lock on
        // the instance itself, not on this object.
        this.lock = new Object();
    }

    @Override
    public void handleMessage(Message msg) {

        Bundle data = msg.getData();
        // The "type" int is an ordinal of EventDispatcher.EventType. A value outside its range
        // throws ArrayIndexOutOfBoundsException.
        EventDispatcher.EventType type = EventDispatcher.EventType.values()[data.getInt("type")];
        switch (type) {
            case AD_REMOVE:
                removeAd(data);
                break;
            case VIDEO_VIEW:
                onVideoView(data);
                break;
            case AD_EVENT:
                onAdEvent(data);
                break;
            case AD_REQUEST:
                onAdRequest(data);
                break;
            default:
                break;
        }
    }

    private void removeAd(Bundle data) {

        // Tracks the removal, then calls purge(), which takes no ad id, so the cache is purged
        // without reference to this ad.
        int adId = data.getInt("adid");
        host.getEventTracker().trackRemove(adId);
        host.getAssetCache().purge();
    }

    /**
     * Runs under this instance's monitor, as does flushCounts, so a flush cannot clear the map in
     * the middle of an increment. Returns early, scheduling nothing, if the config or its group
     * set is missing.
     */
    private synchronized void countImpression(String placement) {

        AdSource config = host.getConfig();
        if(null == config) {
            return;
        }

        AdGroupSet adSet = config.getAdGroupSet();
        if(null == adSet) {
            return;
        }

        //Map adName and placement
        if(!this.placementAdIds.containsKey(placement)) {

            AdGroup group = adSet.findGroupByPlacement(placement);
            if(null != group) {
                this.placementAdIds.put(placement, group.getName());
            } 
        }

        String adName = this.placementAdIds.get(placement);
        if(null != adName) {
            if(!this.impressionCounts.containsKey(adName))
                this.impressionCounts.put(adName, 0);
            // Example: placement "home" maps to group "g1"; the first request stores g1=0 and then
            // g1=1, and a second request makes it g1=2.
            this.impressionCounts.put(adName, (this.impressionCounts.get(adName) + 1));
        }

        //schedule a flush of the counts in one minute
        if(!this.flushScheduled) {
            // The runnable runs on the host's handler about 60000 ms later; the flag blocks a
            // second post until flushCounts resets it.
            host.getMessageHandler().postDelayed(new Runnable() {
                public void run() { flushCounts(); }
            } , 60000L);
            this.flushScheduled = true;
        }

        // Called on every counted request, whether or not a group name was found for the
        // placement.
        host.getPrefetcher().prefetchDynamic(adName);
    }

    private synchronized void flushCounts() {

        if(null == this.impressionCounts) {
            return;
        }

        // If the config rejects the counts, they are kept and keep growing until a later flush
        // succeeds. The flag is reset either way, so the next request schedules a new flush.
        if(host.getConfig().applyImpressionCounts(this.impressionCounts)) {
            host.getConfig().save();
            this.impressionCounts.clear();
        }
        this.flushScheduled = false;
    }

    private void onAdRequest(Bundle data) {
        String placement = data.getString("placement");
        int trigger = data.getInt("place");

        // Reported to the tracker before counting, so the tracker sees every request even when
        // countImpression returns early.
        host.getEventTracker().countAdRequest(placement, trigger);
        countImpression(placement);
    }

    private void onAdEvent(Bundle data) {

        // An ordinal of EventType; an out-of-range value throws before anything is tracked.
        EventType adEventType = EventType.values()[data.getInt("ad_event_type")];
        int adId = data.getInt("adid");
        TriggerResponse response = (TriggerResponse)data.getParcelable("response");
        String placement = data.getString("placement");

        JSONObject jsonData = null;
        // A failure while building or tracking the JSON is logged and does not stop the config
        // updates and listener call below.
        try {
            jsonData = BundleFactory.toAdEventJson(data);
            host.getEventTracker().trackAd(adEventType, jsonData);
        } catch (Exception e) {
            Logger.error(e);
        }


        if(adEventType == EventType.IMPRESSION) {

            host.getConfig().recordImpression(adId);
            // the session's ad count is the frequency the profile filter caps
            host.getSessionState().setCount(host.getSessionState().getCount() + 1);
            // The group is looked up by the event's placement, so that group's dynamic content
            // gets prefetched.
            AdGroup group = host.getConfig().getAdGroup(placement);
            if(null != group) {
                host.getPrefetcher().prefetchDynamic(group.getName());
            }
        } else if(adEventType == EventType.CLICK) {
            host.getConfig().recordClick(adId);
        }
        notifyListener(adEventType, placement, response);

        try { 
            // Runs after the listener post is queued; any exception here, including one from a
            // missing response, is logged instead of propagated.
            response.execute(TriggerHostFactory.create(host));
        } catch(Exception e) {
            Logger.error(e);
        }
    }

    /**
     * The app's ADEventListener hears of impressions and clicks (with the clicked ad's address) on
     * the main thread.
     */
    private void notifyListener(final EventType type, final String placement, final TriggerResponse response) {
        final ADEventListener listener = AdManager.getInstance(host.getContext()).getEventListener();
        // Event types other than impression and click, or a missing listener, post nothing.
        if (listener == null || (type != EventType.IMPRESSION && type != EventType.CLICK)) {
            return;
        }
        // The callback runs later on the UI thread, after this method returns; the captured final
        // values carry the data across.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (type == EventType.IMPRESSION) {
                    listener.onAdImpression(placement);
                } else {
                    listener.onAdClick(placement, response == null ? null : response.getValue());
                }
            }
        });
    }

    private void onVideoView(Bundle data) {

        JSONObject jsonData = null;
        try {
            // Errors while converting or tracking the view are logged and dropped; the message has
            // no other effect.
            jsonData = BundleFactory.toVideoViewJson(data);
            host.getEventTracker().trackVideoView(jsonData);

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public int getImpressionCount(String placement) {
        // Looks up the key directly in the counts map, which countImpression keys by ad group
        // name; an absent key returns 0 instead of unboxing a null.
        if(!this.impressionCounts.containsKey(placement))
            return 0;

        return this.impressionCounts.get(placement);
    }

    public Map<String, Integer> getImpressionCounts() {
        // Returns the live map, not a copy, so callers see counts rise and see them emptied by a
        // successful flush.
        return this.impressionCounts;
    }

    public ExecutorService getExecutor() {
        return this.executor;
    }

    public Object getLock() {
        return this.lock;
    }
}
