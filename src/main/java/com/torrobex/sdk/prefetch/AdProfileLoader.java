/*
 * Answers ad profile requests for placements. A request first asks the ProfileStore for a stored
 * profile. If none is ready, the callback waits in a queue keyed by ad group id until the
 * controller pushes a profile through onProfile, which applies campaign dismiss-time settings and
 * answers the waiting callbacks. Dispatcher events start and end store sessions, reload group
 * configuration and fail requests that have waited more than five seconds. The requestQueues map
 * is shared by all these paths and is only touched inside blocks synchronized on it; the public
 * request methods also lock the loader itself.
 */
package com.torrobex.sdk.prefetch;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.torrobex.sdk.listener.AdLoadCallback;
import com.torrobex.sdk.config.AdResponse;
import com.torrobex.sdk.config.ProfileFilter;
import com.torrobex.sdk.config.SdkSettings;
import com.torrobex.sdk.config.campaign.CampaignSettings;
import com.torrobex.sdk.image.BitmapLoader;
import com.torrobex.sdk.image.BitmapLoader.LoadRequest;
import com.torrobex.sdk.layout.AdSource;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.ProfileType;
import com.torrobex.sdk.model.AdGroup;
import com.torrobex.sdk.model.AdGroupSet;
import com.torrobex.sdk.model.GroupType;
import com.torrobex.sdk.prefetch.AdManager.LoadOptions;
import com.torrobex.sdk.prefetch.EventDispatcher.EventListener;
import com.torrobex.sdk.prefetch.EventDispatcher.EventType;
import com.torrobex.sdk.prefetch.SdkController.ContextState.Visibility;
import com.torrobex.sdk.util.AdValidator;
import com.torrobex.sdk.util.FileCacheHelper;
import com.torrobex.sdk.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class AdProfileLoader implements EventListener, SdkController.ProfileListener {
    /**
     * Callback for requestProfileAsync; onReady gets the profile after campaign settings are
     * applied, and onFailed carries no reason.
     */
    public static interface ProfileListener {
        public void onReady(ADProfile profile);
        public void onFailed();
    }

    /**
     * Delivers onADLoaded once every IMAGE asset of the profile has loaded or failed, at once for a
     * profile without images.
     */
    class PendingImageLoad {
        public String key;
        public ADProfile profile;
        public AdLoadCallback listener;
        /**
         * Count of image loads still outstanding; each load ends in onImageLoaded whether it
         * succeeded or failed.
         */
        public int remaining;

        public PendingImageLoad(final String key, final ADProfile profile, final AdLoadCallback listener) {
            this.key = key;
            this.profile = profile;
            this.listener = listener;

            ADProfile.AdContent cnt = profile.getContent();

            ArrayList<LoadRequest> reqs = new ArrayList<LoadRequest>();
            for (ADProfile.AssetType assetType : cnt.getAssetTypes()) {
                ADProfile.Asset asset = cnt.getAsset(assetType);
                if (asset.getType() == ADProfile.Asset.AssetType.IMAGE) {
                    // Relies on every IMAGE asset being an EndCardInfo; any other asset type is
                    // skipped.
                    ADProfile.EndCardInfo endCard = (ADProfile.EndCardInfo)asset;
                    final String imageKey = endCard.getFileName();
                    // The cache key joins the profile id and the file name, so profile 42 with
                    // "a.png" gives "42_a.png". The file path is the cache directory plus the
                    // name, or null when there is no context.
                    final String cacheKey = profile.getId() + "_" + imageKey;
                    final String filePath = (getContext() != null)
                        ? FileCacheHelper.getInstance(getContext()).getCacheDir() + imageKey
                        : null;

                    LoadRequest req = new LoadRequest() {
                        @Override
                        public String getKey() {
                            return cacheKey;
                        }

                        @Override
                        public String getFilePath() {
                            return filePath;
                        }

                        @Override
                        public void onLoading() {}

                        @Override
                        public void onLoaded(Bitmap re) {
                            onImageLoaded();
                        }

                        @Override
                        public void onFailed() {
                            // A failed image counts the same as a loaded one, so the listener is
                            // still told once all loads have ended.
                            onImageLoaded();
                        }
                    };
                    reqs.add(req);
                }
            }
            // The count is set before any load starts, so a loader that calls back at once cannot
            // bring it below zero and skip delivery.
            this.remaining = reqs.size();
            // With no image assets the listener is told here and the loop below starts nothing.
            if (reqs.isEmpty()) {
                listener.onADLoaded(key, profile);
            }
            for (LoadRequest req : reqs) {
                imageLoader.load(req);
            }
        }

        public void onImageLoaded() {
            this.remaining--;

            if (this.remaining == 0) {
                this.listener.onADLoaded(this.key, this.profile);
            }
        }
    }

    /**
     * One waiting caller. The requestId is used both for duplicate checks and as the key passed
     * back to onADLoaded; timestamp is filled in by addRequest.
     */
    class PendingRequest {
        public String requestId;

        // callback is either a ProfileListener or an AdLoadCallback
        public Object callback;
        public long timestamp;
    }

    /**
     * Requests for one ad group in arrival order, so index 0 is always the oldest; onProfile
     * compares queues by that entry.
     */
    class RequestQueue {
        public String key = null;
        public List<PendingRequest> requests = null;
        public RequestQueue(String key) {
            this.key = key;
            this.requests = new ArrayList<PendingRequest>();
        }

        /**
         * A repeated requestId keeps the first entry and its original timestamp, so asking again
         * does not delay expiry.
         */
        public void addRequest(PendingRequest request) {
            // Ignore duplicated request
            for (PendingRequest req : this.requests) {
                if (req.requestId.equals(request.requestId)) {
                    return;
                }
            }

            request.timestamp = System.currentTimeMillis();
            this.requests.add(request);
        }

        /**
         * Removing inside the for-each is followed straight away by break, so iteration never
         * continues over the changed list.
         */
        public void removeByKey(String requestId) {
            for (PendingRequest req : this.requests) {
                if (req.requestId.equals(requestId)) {
                    this.requests.remove(req);
                    break;
                }
            }
        }

        public void removeRequest(PendingRequest request) {
            for (PendingRequest req : this.requests) {
                if (req.requestId.equals(request.requestId)) {
                    this.requests.remove(req);
                    break;
                }
            }
        }
    }

    private AdSource config = null;
    private ProfileStore profileStore = null;
    private SdkController controller = null;
    private BitmapLoader imageLoader = null;

    /**
     * Keyed by ad group id. Queues are created on demand and never removed, only emptied.
     */
    private Map<String, RequestQueue> requestQueues = null;

    /**
     * reloadConfig gives the store its groups before this loader is registered as the controller's
     * profile listener.
     */
    public AdProfileLoader(SdkController controller, AdSource config, BitmapLoader imageLoader) {
        this.controller = controller;
        this.config = config;
        this.profileStore = new ProfileStore(this.config.getStorePath());
        this.imageLoader = imageLoader;

        this.requestQueues = new HashMap<String, RequestQueue>();

        reloadConfig();

        this.controller.setListener(this);
    }

    /**
     * Fails every request that has waited longer than 5000 ms. ProfileListener callers get
     * onFailed(); AdLoadCallback callers get a null profile and -1.
     */
    private void expireRequests() {
        if (this.requestQueues == null) {
            return;
        }

        synchronized (this.requestQueues) {
            long now = System.currentTimeMillis();
            for (String key : this.requestQueues.keySet()) {
                RequestQueue queue = this.requestQueues.get(key);

                // Expired entries are gathered first and removed in a second pass, because
                // removing from queue.requests while iterating it would throw.
                List<PendingRequest> invalidRequests = new ArrayList<PendingRequest>();
                for (PendingRequest req : queue.requests) {
                    // A request added at t=1000 is expired by a run at t=6500 (5500 > 5000), but
                    // one run at t=6000 keeps it, since exactly 5000 is not more.
                    if (now - req.timestamp > 5000L) {
                        invalidRequests.add(req);
                    }
                }

                for (PendingRequest req : invalidRequests) {
                    if (req.callback instanceof ProfileListener) {
                        ((ProfileListener)req.callback).onFailed();
                    } else {
                        ((AdLoadCallback)req.callback).onFailed(null, -1);
                    }
                    queue.removeRequest(req);
                }
            }
        }
    }

    @Override
    public void onProfile(ADProfile profile) {
        if (profile == null
                || this.config == null
                || this.imageLoader == null
                || this.requestQueues == null
                || profile.getAdGroupIds() == null) {
            return;
        }

        // isCorrectApp and invalid do not stop the work below; they only decide whether each
        // waiting caller gets success or failure.
        boolean isCorrectApp = profile.isForApp(this.config.getAppId());

        Visibility adVisibility =
            (controller.getSessionState() != null) ? controller.getSessionState().getVisibility()
                                                       : Visibility.UNKNOWN;
        int adFrequency =
            controller.getSessionState() != null ? controller.getSessionState().getCount() : 0;

        ProfileFilter profileFilter =
            config.getAdResponse() != null ? config.getAdResponse().getProfileFilter() : null;

        // True when the filter, the session visibility or the session's count rule the profile
        // out.
        boolean invalid = AdValidator.isFiltered(profile, adVisibility, profileFilter, adFrequency);

        logProfile(profile);

        // For video profiles, prefetch the image assets.
        if (isCorrectApp && ADProfile.Format.isVideo(profile.getFormat())) {
            ADProfile.AdContent cnt = profile.getContent();
            for (ADProfile.AssetType assetType : cnt.getAssetTypes()) {
                ADProfile.Asset asset = cnt.getAsset(assetType);
                if (asset.getType() == ADProfile.Asset.AssetType.IMAGE) {
                    ADProfile.EndCardInfo endCard = (ADProfile.EndCardInfo)asset;
                    final String imageKey = endCard.getFileName();
                    final String cacheKey = profile.getId() + "_" + imageKey;
                    final String imageFilePath = (getContext() != null)
                        ? FileCacheHelper.getInstance(getContext()).getCacheDir() + imageKey
                        : null;

                    LoadRequest req = new LoadRequest() {
                        @Override
                        public String getKey() {
                            return cacheKey;
                        }

                        @Override
                        public String getFilePath() {
                            return imageFilePath;
                        }

                        @Override
                        public void onLoading() {}

                        @Override
                        public void onLoaded(Bitmap re) {}

                        @Override
                        public void onFailed() {}
                    };
                    imageLoader.load(req);
                }
            }
        }

        synchronized (this.requestQueues) {
            // One profile is able to be mapped to one of serving ADGroups.
            // So here find the corresponding request queue.
            RequestQueue lastRequest = null;
            String lastId = null;
            // Picks, among the profile's groups with waiting requests, the queue whose oldest
            // request is newest. For example, if group A's first request is at t=100 and group B's
            // is at t=200, B wins. On equal timestamps the group listed first keeps it.
            for (String id : profile.getAdGroupIds()) {
                RequestQueue req = this.requestQueues.get(id);
                if (req == null || req.requests.size() == 0) {
                    continue;
                }
                if (lastRequest != null) {
                    if (lastRequest.requests.get(0).timestamp >=
                            req.requests.get(0).timestamp) {
                        continue;
                    }
                }
                lastRequest = req;
                lastId = id;
            }
            // No waiting request in any of the profile's groups means nothing is answered. The
            // images above may still have been fetched.
            if (lastRequest == null) {
                return;
            }

            profile.setTimestamp(System.currentTimeMillis());
            AdGroup serving = config.getGroupById(lastId);

            // Copy effect setting from campaign to ADProfile
            GroupType type = serving.getGroupType();
            ProfileType profileType = profile.getProfileType();

            // Campaign settings come from the serving group chosen above, not from the placement.
            ADProfile applied = applyEffectSettings(serving, profile);

            // CPD and CPH profiles go to every queued request, and each gets the same outcome: the
            // applied profile or a failure.
            if (profileType == ProfileType.CPD || profileType == ProfileType.CPH) {
                for (PendingRequest req : lastRequest.requests) {
                    if (req.callback instanceof ProfileListener) {
                        ProfileListener listener = (ProfileListener)req.callback;
                        if (!isCorrectApp || invalid) {
                            listener.onFailed();
                        } else {
                            listener.onReady(applied);
                        }
                    } else {
                        AdLoadCallback listener = (AdLoadCallback)req.callback;
                        if (!isCorrectApp || invalid) {
                            // A failure here passes the applied profile, while failures in the
                            // other branch and in expireRequests pass null.
                            listener.onFailed(applied, -1);
                        } else {
                            listener.onADLoaded(req.requestId, applied);
                            // streaming
                            if (type == GroupType.STREAM) {
                                // STREAM groups also register the unmodified profile under
                                // requestId plus type, for example "r1_CPD".
                                profileStore.registerStreamProfile(this.config.getAppId(), profile, req.requestId + "_" + profileType);
                            }
                        }
                    }
                }
            } else {
                // For other profile types only the oldest request (index 0) can succeed. Every
                // later request fails, even when the profile is valid.
                for (int i = 0; i < lastRequest.requests.size(); i++) {
                    PendingRequest req = lastRequest.requests.get(i);
                    if (i == 0 && isCorrectApp && !invalid) {
                        if (req.callback instanceof ProfileListener) {
                            ProfileListener listener = (ProfileListener)req.callback;
                            listener.onReady(applied);
                        } else {
                            AdLoadCallback listener = (AdLoadCallback)req.callback;
                            listener.onADLoaded(req.requestId, applied);
                        }
                    } else {
                        if (req.callback instanceof ProfileListener) {
                            ProfileListener listener = (ProfileListener)req.callback;
                            listener.onFailed();
                        } else {
                            AdLoadCallback listener = (AdLoadCallback)req.callback;
                            listener.onFailed(null, -1);
                        }
                    }
                }
            }
            // Make sure this queue is empty after callback.
            lastRequest.requests.clear();
        }
    }

    /**
     * Logs only in develop builds. IMAGE1 is checked before VIDEO, so a profile with both logs the
     * image file name.
     */
    private void logProfile(ADProfile profile) {
        if (SdkSettings.isDevelop) {
            Logger.debug("------------------------------");
            if (profile.hasAsset(ADProfile.AssetType.IMAGE1)) {
                Logger.debug(
                        "Get AD[%d][%s][%s]"
                        , profile.getId()
                        , profile.getProfileType()
                        , ((ADProfile.EndCardInfo)profile.getAsset(ADProfile.AssetType.IMAGE1)).getFileName());
            } else if (profile.hasAsset(ADProfile.AssetType.VIDEO)) {
                Logger.debug(
                        "Get AD[%d][%s][%s]"
                        , profile.getId()
                        , profile.getProfileType()
                        , ((ADProfile.VideoAsset)profile.getAsset(ADProfile.AssetType.VIDEO)).getFileName());
            }
            Logger.debug("------------------------------");
        }
    }

    /**
     * Synchronous lookup that never queues. The placement stands in for the request id, and
     * anything other than a READY profile gives null.
     */
    public synchronized ADProfile getProfile(String placement, int width, LoadOptions options) {
        if (!this.config.isReady()) {
            return null;
        }

        Visibility adVisibility = Visibility.UNKNOWN;
        ProfileFilter profileFilter =
            config.getAdResponse() != null ? config.getAdResponse().getProfileFilter() : null;
        int adFrequency = 0;
        if (controller.getSessionState() != null ) {
            adVisibility = controller.getSessionState().getVisibility();
            adFrequency = controller.getSessionState().getCount();
        }

        ADProfile profile = this.profileStore.fetch(
            this.config.getAppId(),
            placement,
            placement,
            width,
            this.config.getFlags(),
            adFrequency,
            true,
            adVisibility,
            profileFilter,
            options);

        // A profile that exists but is not READY is treated the same as no profile.
        if (profile == null || profile.getState() != ADProfile.ProfileState.READY) {
            return null;
        }

        return applyCampaignSettings(placement, profile);
    }

    /**
     * If the store has a READY profile, it is delivered through PendingImageLoad once its images
     * finish. Otherwise the callback waits in the ad group's queue for onProfile or for expiry.
     */
    public synchronized void requestProfile(
            String requestId,
            String placement,
            int screenW,
            AdLoadCallback listener,
            LoadOptions options) {
        if (!this.config.isReady()) {
            listener.onFailed(null, -1);
            return;
        }

        AdGroup ad = this.config.getAdGroup(placement);
        if (ad == null) {
            listener.onFailed(null, -1);
            return;
        }
        String adGroupId = ad.getId();
        if (null == adGroupId) { // in case there is no AdGroup configured.
            listener.onFailed(null, -1);
            return;
        }
        if (SdkSettings.isDevelop) {
            Logger.info("Request ADProfile [%s][%s][%d]", requestId, placement, screenW);
        }

        Visibility adVisibility = Visibility.UNKNOWN;

        ProfileFilter profileFilter =
            config.getAdResponse() != null ? config.getAdResponse().getProfileFilter() : null;
        int adFrequency = 0;

        if (controller.getSessionState() != null ) {
            adVisibility = controller.getSessionState().getVisibility();
            adFrequency = controller.getSessionState().getCount();
        }

        ADProfile profile = this.profileStore.fetch(
            this.config.getAppId(),
            requestId,
            placement,
            screenW,
            this.config.getFlags(),
            adFrequency,
            true,
            adVisibility,
            profileFilter,
            options);
        if (profile != null && profile.getState() == ADProfile.ProfileState.READY) {
            profile = applyCampaignSettings(placement, profile);
            logProfile(profile);
            new PendingImageLoad(requestId, profile, listener);
            return;
        }

        synchronized (this.requestQueues) {
            // ADProfile is mapped to ADGroup.
            // So ADProfile will callback to ADGroupID request queue which might contain
            // many placement requests
            if (profile != null && profile.getProfileType() == ProfileType.CPH) {
                adGroupId = profile.getAdGroupIds()[0];
            }
            if (!this.requestQueues.containsKey(adGroupId)) {
                this.requestQueues.put(adGroupId, new RequestQueue(adGroupId));
            }

            RequestQueue queue = this.requestQueues.get(adGroupId);
            PendingRequest pendingRequest = new PendingRequest();
            pendingRequest.requestId = requestId;
            pendingRequest.callback = listener;
            // A requestId already in the queue is ignored, so the new listener is dropped and
            // never called.
            queue.addRequest(pendingRequest);
        }
    }

    /**
     * Removes the requestProfileAsync entry for this placement and width. An absent queue is
     * created empty, so the removal is a no-op.
     */
    public synchronized void cancelRequest(String placement, int screenW) {
        AdGroup ad = this.config.getAdGroup(placement);
        if (ad == null) {
            return;
        }
        String adGroupId = ad.getId();
        if (null == adGroupId) { // in case there is no AdGroup configured.
            return;
        }
        synchronized(this.requestQueues) {

            if (!this.requestQueues.containsKey(adGroupId)) {
                this.requestQueues.put(adGroupId, new RequestQueue(adGroupId));
            }

            RequestQueue queue = this.requestQueues.get(adGroupId);
            // Matches the id built in requestProfileAsync; for example, placement "home" and width
            // 1080 give "home_1080".
            queue.removeByKey(String.format("%s_%d", placement, screenW));
        }
    }

    /**
     * Unlike requestProfile, any non-null profile from the store is returned at once whatever its
     * state, and without waiting for images.
     */
    public synchronized void requestProfileAsync(String placement,
            int screenW,
            ProfileListener listener,
            LoadOptions options) {
        if (!this.config.isReady()) {
            listener.onFailed();
            return;
        }

        AdGroup ad = this.config.getAdGroup(placement);
        if (ad == null) {
            listener.onFailed();
            return;
        }
        String adGroupId = ad.getId();
        if (null == adGroupId) { // in case there is no AdGroup configured.
            listener.onFailed();
            return;
        }

        Visibility adVisibility = Visibility.UNKNOWN;
        ProfileFilter profileFilter =
            config.getAdResponse() != null ? config.getAdResponse().getProfileFilter() : null;
        int adFrequency = 0;
        if (controller.getSessionState() != null ) {
            adVisibility = controller.getSessionState().getVisibility();
            adFrequency = controller.getSessionState().getCount();
        }

        ADProfile profile = this.profileStore.fetch(
            this.config.getAppId(),
            placement,
            placement,
            screenW,
            this.config.getFlags(),
            adFrequency,
            true,
            adVisibility,
            profileFilter,
            options);
        if (profile != null) {
            profile = applyCampaignSettings(placement, profile);
            logProfile(profile);
            listener.onReady(profile);
            return;
        }

        synchronized (this.requestQueues) {
            if (!this.requestQueues.containsKey(adGroupId)) {
                this.requestQueues.put(adGroupId, new RequestQueue(adGroupId));
            }

            RequestQueue queue = this.requestQueues.get(adGroupId);
            PendingRequest pendingRequest = new PendingRequest();
            // The id is placement_width, so repeated calls for the same placement and width are
            // treated as duplicates and only the first listener is kept.
            pendingRequest.requestId = String.format("%s_%d", placement, screenW);
            pendingRequest.callback = listener;
            queue.addRequest(pendingRequest);
        }
    }

    private void startSession() {
        this.profileStore.onSessionStart();
    }

    private void endSession() {
        this.profileStore.onSessionEnd();
    }

    /**
     * If the config lacks groups, a group set, a response or a TTL map, the store keeps the groups
     * it already had.
     */
    private void reloadConfig() {
        List<AdGroup> adGroups = this.config.getAdGroups();
        AdGroupSet adGroupSet = this.config.getAdGroupSet();
        AdResponse adResponse = this.config.getAdResponse();

        if (adGroups == null || adGroups.size() == 0
                || adGroupSet == null
                || adResponse == null
                || adResponse.getProfileTtlMap() == null) {
            return;
        }
        Map<String, Integer> adProfileTtlMap = adResponse.getProfileTtlMap();
        this.profileStore.updateGroups(adGroups, adGroupSet, adProfileTtlMap);
    }

    @Override
    public void onEvent(Bundle b) {
        // The event type is sent as an enum ordinal, so senders must use EventType's ordinal, as
        // notifyStrategyChanged does.
        EventType type = EventType.values()[b.getInt("type")];
        if (type == EventType.SESSION_START) {
            startSession();
        } else if (type == EventType.SESSION_END) {
            endSession();
        } else if (type == EventType.DATA_PH_CFG_CHANGED
                || type == EventType.DATA_ADLIST_CHANGED
                || type == EventType.DATA_SERVING_CFG_CHANGED) {
            reloadConfig();
        } else if (type == EventType.TASK_UNLOCK_REQUEST_POOL) {
            expireRequests();
        }
    }

    /**
     * Lists exactly the event types that onEvent handles; other types fall through onEvent
     * unhandled.
     */
    private final EventType[] subscribedEvents = new EventType[] {
        EventType.SESSION_START,
        EventType.SESSION_END,
        EventType.DATA_PH_CFG_CHANGED,
        EventType.DATA_ADLIST_CHANGED,
        EventType.DATA_SERVING_CFG_CHANGED,
        EventType.TASK_UNLOCK_REQUEST_POOL
    };

    @Override
    public List<EventType> getEventTypes() {
        return Arrays.asList(this.subscribedEvents);
    }

    /**
     * Null when there is no controller. Image file paths then become null, and
     * AdManager.getInstance receives null.
     */
    private Context getContext () {
        return null != this.controller ? this.controller.getContext() : null;
    }

    /**
     * The group is looked up through the AdManager singleton for the placement rather than through
     * this loader's config.
     */
    private ADProfile applyCampaignSettings(String placement, ADProfile profile) {
        AdGroup adGroup = AdManager.getInstance(getContext()).getAdGroup(placement);
        return applyEffectSettings(adGroup, profile);
    }

    /**
     * Returns a new profile, parsed from a copy of the JSON, with effect_setting's dismiss time
     * set from the group's campaign settings. If there is no group, no response, no settings or no
     * matching hide type, the original profile is returned.
     */
    private ADProfile applyEffectSettings(AdGroup adGroup, ADProfile profile) {
        if (null == adGroup) {
            // nothing to do here
            return profile;
        }
        AdResponse response = AdManager.getInstance(getContext()).getAdResponse();
        if (null == response) {
            return profile;
        }
        CampaignSettings settings =
            response.getCampaignSettings(adGroup.getId());
        if (null == settings) {
            // no campaign settings configured
            return profile;
        }

        long dismissTime = settings.getDismissTime();
        String[] hideTypes = settings.getHideTypes();

        JSONObject writeableProfile = null;
        boolean isVideo = ADProfile.Format.isVideo(profile.getFormat());
        // "VIDEO" matches video formats and "IMAGE" matches all others; only the first match is
        // applied. With ["IMAGE","VIDEO"] on a video profile, IMAGE is skipped and VIDEO applies.
        for(String hideType : hideTypes) {
            if (!(hideType.equals("VIDEO") && isVideo)
                    && !(hideType.equals("IMAGE") && !isVideo)) {
                continue;
            } else {
                try {
                    writeableProfile = new JSONObject(profile.getJson().toString());
                    // The key is the lower-cased enum name using Locale.US. If put throws, the
                    // error is logged and the copy, if already made, is still parsed and returned
                    // without the new value.
                    writeableProfile.optJSONObject("effect_setting")
                        .put(ADProfile.ProfileFlag.DISMISS_TIME.toString().toLowerCase(Locale.US),
                             dismissTime);
                } catch (Exception e) {
                    Logger.error(e);
                }

                // only apply once
                break;
            }
        }
        if (null != writeableProfile) {
            return ADProfile.parse(writeableProfile);
        }
        return profile;
    }
}
