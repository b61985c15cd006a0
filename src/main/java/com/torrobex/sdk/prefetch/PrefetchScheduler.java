/*
 * Picks which ad profiles to download ahead of display and turns their image and video assets into
 * download tasks for the owner's AssetCache. prefetchDynamic serves one placement and enqueues
 * each task as it is built. schedulePrefetch groups candidates under every placement they list,
 * collects all tasks into one priority queue and hands it over in a single enqueueAll call. Both
 * read config, cache and download strategy from the owner, drop profiles that fail the time,
 * state, filter, quota and version checks, order the rest with PrefetchEntry.PriorityOrder and
 * take at most a slot-derived cap per placement. A profile with nothing left to fetch is passed to
 * owner.onAssetReady at once; otherwise the task listener does so once all its content is on disk.
 */
package com.torrobex.sdk.prefetch;

import com.torrobex.sdk.config.CacheQuota;
import com.torrobex.sdk.config.ProfileFilter;
import com.torrobex.sdk.config.SdkSettings;
import com.torrobex.sdk.download.AssetCache;
import com.torrobex.sdk.download.AssetTask;
import com.torrobex.sdk.layout.AdSource;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.AdContent;
import com.torrobex.sdk.model.ADProfile.Asset;
import com.torrobex.sdk.model.ADProfile.Asset.AssetType;
import com.torrobex.sdk.model.ADProfile.ProfileState;
import com.torrobex.sdk.model.ADProfile.ProfileType;
import com.torrobex.sdk.model.AdGroup;
import com.torrobex.sdk.model.GroupType;
import com.torrobex.sdk.prefetch.DownloadStrategyManager.Strategy;
import com.torrobex.sdk.prefetch.SdkController.ContextState;
import com.torrobex.sdk.prefetch.SdkController.ContextState.Visibility;
import com.torrobex.sdk.util.AdValidator;
import com.torrobex.sdk.util.DownloadChecker;
import com.torrobex.sdk.util.DownloadChecker.DownloadState;
import com.torrobex.sdk.util.FileCacheHelper;
import com.torrobex.sdk.util.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

public class PrefetchScheduler {

    /**
     * Set only by refresh from the ad response's prefetch flag; stays false while no ad response
     * is present, which makes both prefetch entry points return early.
     */
    private boolean enabled = false;
    /**
     * Set by refresh from the ad response and left null until one exists; both prefetch paths call
     * getQuota on it for every profile that reaches the quota check.
     */
    private CacheQuota cacheQuota = null;
    private SdkController owner = null;
    /**
     * Second gate next to enabled: starts from config.isPrefetchAllowed() in the constructor and
     * can be flipped later through setReady.
     */
    private boolean ready = false;

    /**
     * Pairs a profile with a 0/1 imageFirst flag fixed from the strategy at creation; priority,
     * sequence, id and end time are read from the profile on each call, not copied.
     */
    static class PrefetchEntry {

        private ADProfile profile = null;
        private int imageFirst = 0;

        /**
         * PriorityQueue polls the smallest element first, so this order puts higher priority
         * first, then higher sequence, then earlier end time, then higher id; priorities 5 and 3
         * give 3 - 5 = -2, so the 5 is polled first.
         */
        static class PriorityOrder implements java.util.Comparator<PrefetchEntry> {
            public int compareEntries(PrefetchEntry lhs, PrefetchEntry rhs) {
                if (rhs.getPriority() != lhs.getPriority()) {
                    return rhs.getPriority() - lhs.getPriority();
                }
                if (rhs.getSequence() != lhs.getSequence()) {
                    return rhs.getSequence() - lhs.getSequence();
                }
                if (rhs.getEndTime() != lhs.getEndTime()) {
                    // Here a negative result means lhs ends sooner: lhs ending at 1000 and rhs at
                    // 2000 gives 2000 - 1000 > 0, so -1 and lhs comes out first.
                    return ((rhs.getEndTime() - lhs.getEndTime()) > 0) ? -1 : 1;
                }
                return rhs.getId() - lhs.getId();
            }

            @Override
            public int compare(PrefetchEntry lhs, PrefetchEntry rhs) {
                return compareEntries(lhs, rhs);
            }
        }

        public PrefetchEntry(ADProfile profile, Strategy strategy) {
            this.profile = profile;
            // Stored as an int because it is passed straight into AssetCache.Request.
            this.imageFirst = isPreferred(strategy)?1:0;
        }

        /**
         * A video-format profile matches only VIDEO_FIRST and any other format matches only
         * IMAGE_FIRST; every other strategy value yields false.
         */
        private boolean isPreferred(Strategy strategy) {
            if (ADProfile.Format.isVideo(this.profile.getFormat())) {
                return strategy == Strategy.VIDEO_FIRST;
            }
            return strategy == Strategy.IMAGE_FIRST;
        }

        public int getImageFirst() {
            return this.imageFirst;
        }

        public int getPriority() {
            return this.profile.getPriority();
        }

        public int getSequence() {
            return this.profile.getSequence();
        }

        public int getId() {
            return this.profile.getId();
        }

        public long getEndTime() {
            return this.profile.getEndTime();
        }
    }

    /**
     * refresh must run first so enabled and cacheQuota reflect the current config; unlike refresh,
     * the ready line reads getConfig() without a null check, so the owner's config has to be set
     * already.
     */
    public PrefetchScheduler(final SdkController owner) {
        this.owner = owner;
        refresh();
        this.ready = this.owner.getConfig().isPrefetchAllowed();
    }

    /**
     * When the config or its ad response is null, the previous enabled and cacheQuota values are
     * kept rather than reset.
     */
    public void refresh() {
        final AdSource config = this.owner.getConfig();
        if (config != null && config.getAdResponse() != null) {
            this.enabled = config.getAdResponse().isPrefetchEnabled();
            this.cacheQuota = config.getAdResponse().getCacheQuota();
        }
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Returns the name of the active placement's group, or an empty string when in background,
     * when no id is active or when the config has no such group; callers compare a placement id
     * with this name, so a placement counts as active only when its group name equals that id.
     */
    private String getActiveId() {
        final ContextState state = this.owner.getSessionState();
        // We don't allow active prefetch while in background
        final String id = state.getVisibility() == Visibility.BACKGROUND ? null : state.getActiveId();
        String name = "";
        if (id != null) {
            final AdGroup activeGroup = this.owner.getConfig().getGroup(id);
            if (activeGroup != null) {
                name = activeGroup.getName();
            }
        }
        return name;
    }

    /**
     * Single-placement pass: filters every profile for placementId, orders the survivors, then
     * walks at most cap entries and enqueues each missing non-text asset straight into the cache.
     */
    public synchronized void prefetchDynamic(String placementId) {
        final AdSource config = this.owner.getConfig();
        final AssetCache cache = this.owner.getAssetCache();
        final DownloadStrategyManager downloadStrategy = this.owner.getDownloadStrategy();

        // Sanity check
        if (!this.enabled || !this.ready || config == null || cache == null || downloadStrategy == null) {
            if (SdkSettings.isDevelop) {
                Logger.info("Dynamic  prefetch [%s] : sanity check-1 failed", placementId);
            }
            return;
        }

        Strategy strategy = downloadStrategy.getStrategy();

        if (strategy == Strategy.NONE) {
            if (SdkSettings.isDevelop) {
                Logger.info("Dynamic  prefetch [%s] : failed ... download strategy [NONE]", placementId);
            }
            // A NONE strategy also drops whatever the cache already holds, not just this pass.
            cache.cancelAll();
            return;
        }

        // Comes before the second sanity check, so that check can still return after the batch has
        // begun with nothing enqueued.
        cache.beginBatch();

        final ProfileFilter filter = config.getProfileFilter();
        final List<ADProfile> profileList = config.getProfiles();
        final AdGroup group = config.getGroup(placementId);
        final int currVersion = config.getVersion();

        if (filter == null || profileList == null || profileList.size() == 0 || group == null) {
            if (SdkSettings.isDevelop) {
                Logger.info("Dynamic  prefetch [%s] : sanity check-2 failed", placementId);
            }
            return;
        }

        if (SdkSettings.isDevelop) {
            Logger.info("Dynamic prefetch [%s]", placementId);
        }

        // See if we could do an active prefetch.
        final boolean active = placementId.equals(getActiveId());

        // Get the filter for current placement
        final ProfileFilter.PlacementFilter placementFilter = filter.forPlacement(placementId);

        // Get current local (user scope) time
        final long localNow = config.getCurrentTimeMs();
        // Date.getHours uses the JVM default time zone and returns 0 to 23; this hour is what
        // isActiveAt checks.
        final int localHours = new Date(localNow).getHours();

        // Get the timestamp of end of profile dispatch cycle
        final long cycleEnd = localNow + filter.getWindowMs();

        // For stream groups, CPH profiles skip the placement-id match below.
        final boolean isStream = group.getGroupType() == GroupType.STREAM;
        // Get the visibility type
        final ContextState.Visibility visibility =
                (owner.getSessionState() != null) ? owner.getSessionState().getVisibility() : ContextState.Visibility.UNKNOWN;

        final ProfileFilter appFilter = config.getAdResponse() != null ? config.getAdResponse().getProfileFilter() : null;

        // Find profiles to download
        PriorityQueue<PrefetchEntry> queue = new PriorityQueue<PrefetchEntry>(5, new PrefetchEntry.PriorityOrder());
        // cycleEnd is localNow plus the filter window; with a window of 3,600,000 ms, a profile
        // that has ended or starts more than an hour after localNow is skipped.
        for (ADProfile profile : profileList) {
            final ProfileType type = profile.getProfileType();
            // Check profile exclusive settings
            if (profile.getState() == ADProfile.ProfileState.MARK_DELETED
                    || profile.isDismissed() || profile.getEndTime() < localNow
                    || profile.getStartTime() > cycleEnd) {
                continue;
            }
            // Check if the profile has this placement associated, InStream mixed profile is exception
            if (!isStream || type != ADProfile.ProfileType.CPH) {
                boolean found = false;
                for (String pid : profile.getPlacementIds()) {
                    if (pid.equals(placementId)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    continue;
                }
            }
            // If this is cpd or cph, and it is ready, no need to download again
            if ((type == ProfileType.CPD || type == ProfileType.CPH)
                    && profile.getState() == ProfileState.READY) {
                continue;
            }

            // check active hours
            if (!profile.isActiveAt(localHours)
                    || profile.exceedsQuota(localNow, cacheQuota.getQuota(placementId))
                    || AdValidator.isFiltered(profile, visibility, appFilter, owner.getSessionState().getCount())
                    || AdValidator.isSessionBlocked(visibility, owner, appFilter)
                    || !profile.fitsVersion(currVersion)) {
                continue;
            }

            // Only profiles that passed every check reach the queue, ordered by PriorityOrder.
            queue.add(new PrefetchEntry(profile, strategy));
        }

        // The slot index is the config's slot count plus impressions already shown for the
        // placement; 2 slots and 3 impressions ask for slot 5, whose max becomes the cap and whose
        // used value the mask sent with each request.
        ProfileFilter.Slot currentSlot = placementFilter.getSlot(config.getSlotCount(placementId) + owner.getImpressionCount(placementId));
        int cap = currentSlot == null ? 0 : currentSlot.getMax();
        int mask = currentSlot == null ? 0 : currentSlot.getUsed();
        // Download at least one ad
        if (0 == cap) {
            cap = 1;
        }

        // Ready or already-pending profiles still use up one unit of cap: with cap 2 and the top
        // entry pending, only one more profile gets tasks.
        Set<Integer> pendings = cache.getPending();
        PrefetchEntry entry = queue.poll();
        while (cap > 0 && entry != null) {
            final ADProfile profile = entry.profile;
            if (profile.getState() == ProfileState.READY ||
                    pendings.contains(profile.getId())) {
                cap--;
                entry = queue.poll();
                continue;
            }

            int assetCount = 0;
            // One request object is shared by every task of this profile, so all its assets carry
            // the same active flag, mask, priority, image preference and sequence.
            final AssetCache.Request request = new AssetCache.Request(active, mask, entry.getPriority(), entry.getImageFirst(), profile.getSequence(), 0);

            final AdContent adContent = profile.getContent();

            for (ADProfile.AssetType type : adContent.getAssetTypes()) {
                Asset asset = adContent.getAsset(type);
                // Text assets have no file to fetch.
                if (asset.getType() == AssetType.TEXT) {
                    continue;
                }

                // If the file is already downloaded, ignore
                if (DownloadChecker.getDownloadState(owner.getContext(), asset)
                        == DownloadState.DOWNLOADED) {
                    continue;
                }

                // Null when the asset lacks a URL or file name or reports size 0; such an asset
                // adds nothing to assetCount.
                AssetTask task = createDownloadTask(profile, asset);
                if (task != null) {
                    task.setRequest(request);
                    cache.enqueue(task);
                    assetCount++;
                    if (SdkSettings.isDevelop) {
                        Logger.info("[%s][%d]", task.getUrl(), task.getPriority());
                    }
                }
            }
            // With nothing enqueued, either all files are on disk already or none could be made
            // into a task, and the profile is declared ready on the spot.
            if (assetCount == 0) {
                owner.onAssetReady(profile);
            }
            cap--;
            entry = queue.poll();
        }
    }

    /**
     * All-placement pass: a profile lands in the queue of each placement it lists whose quota it
     * still fits, and the chosen tasks go to the cache together at the end.
     */
    public synchronized void schedulePrefetch() {
        final AdSource config = this.owner.getConfig();
        final AssetCache cache = this.owner.getAssetCache();
        final DownloadStrategyManager downloadStrategy = this.owner.getDownloadStrategy();

        final ProfileFilter filter = config == null ? null : config.getProfileFilter();
        final List<ADProfile> profileList = config == null ? null : config.getProfiles();

        // Sanity check
        if (!this.enabled || config == null || !this.ready
                || cache == null || downloadStrategy == null
                || filter == null || profileList == null || profileList.size() == 0) {
            if (SdkSettings.isDevelop) {
                Logger.info("Schedule  prefetch : sanity check-1 failed");
            }
            return;
        }

        Strategy strategy = downloadStrategy.getStrategy();

        if (strategy == Strategy.NONE) {
            if (SdkSettings.isDevelop) {
                Logger.info("Schedule  prefetch : failed ... download strategy [NONE]");
            }
            cache.cancelAll();
            return;
        }

        final int currVersion = config.getVersion();

        // Called only after both sanity checks and the strategy check have passed.
        cache.beginBatch();

        // Get current local (user scope) time
        final long localNow = config.getCurrentTimeMs();
        final int localHours = new Date(localNow).getHours();

        // Get the timestamp of end of profile dispatch cycle
        final long cycleEnd = localNow + filter.getWindowMs();

        // Get the visibility type
        final ContextState.Visibility visibility =
                (owner.getSessionState() != null) ? owner.getSessionState().getVisibility() : ContextState.Visibility.UNKNOWN;

        final ProfileFilter appFilter = config.getAdResponse() != null ? config.getAdResponse().getProfileFilter() : null;

        // Find profiles to download
        HashMap<String, PriorityQueue<PrefetchEntry>> profiles = new HashMap<String, PriorityQueue<PrefetchEntry>>();
        for (ADProfile profile : profileList) {
            // Check profile exclusive settings
            if (profile.getState() == ADProfile.ProfileState.MARK_DELETED
                    || profile.getEndTime() < localNow || profile.getStartTime() > cycleEnd
                    || profile.isDismissed() || !profile.isActiveAt(localHours)
                    || AdValidator.isFiltered(profile, visibility, appFilter, owner.getSessionState().getCount())
                    || AdValidator.isSessionBlocked(visibility, owner, appFilter)
                    || !profile.fitsVersion(currVersion)) {
                continue;
            }

            // The quota is checked per placement, so a profile listed under several placements can
            // be queued, and get tasks, in each one it fits.
            for (String pid : profile.getPlacementIds()) {
                if (profile.exceedsQuota(localNow, cacheQuota.getQuota(pid))) {
                    continue;
                }
                if (!profiles.containsKey(pid)) {
                    PriorityQueue<PrefetchEntry> slotQueue =
                            new PriorityQueue<PrefetchEntry>(5, new PrefetchEntry.PriorityOrder());
                    profiles.put(pid, slotQueue);
                }
                profiles.get(pid).add(new PrefetchEntry(profile, strategy));
            }
        }

        // It is the final list to enqueue
        PriorityQueue<AssetTask> assetTasks = new PriorityQueue<AssetTask>(10, new AssetTask.PriorityOrder());

        String activeGroupName = getActiveId();

        if (SdkSettings.isDevelop) {
            Logger.info("Execute schedule prefetch : Active[%s]", activeGroupName);
        }

        // organize list of download task under every placement
        for (String pid : profiles.keySet()) {
            // This int is the slot index, not a flag; the boolean is activePrefetch on the next
            // line.
            final int active = config.getSlotCount(pid) + owner.getImpressionCount(pid);
            final boolean activePrefetch = pid.equals(activeGroupName);
            ProfileFilter.Slot currentSlot = filter.forPlacement(pid).getSlot(active);
            int cap = currentSlot == null ? 0 : currentSlot.getMax();
            int mask = currentSlot == null ? 0 : currentSlot.getUsed();

            // Overwrite cap, if cache is preferred or the placement is active without a cap
            if (config.isPreferCache() || activePrefetch && 0 == cap) {
                cap = 1;
            }

            PriorityQueue<PrefetchEntry> pq = profiles.get(pid);
            PrefetchEntry entry = pq.poll();
            while (cap > 0 && entry != null) {
                final ADProfile profile = entry.profile;
                // Unlike prefetchDynamic, cache-pending ids are not checked here; only READY
                // entries are skipped, and they still consume cap.
                if (profile.getState() == ProfileState.READY) {
                    cap--;
                    entry = pq.poll();
                    continue;
                }

                int assetCount = 0;
                final AssetCache.Request request = new AssetCache.Request(activePrefetch, mask, entry.getPriority(), entry.getImageFirst(), profile.getSequence(), 0);

                final AdContent adContent = profile.getContent();

                for (ADProfile.AssetType type : adContent.getAssetTypes()) {
                    Asset asset = adContent.getAsset(type);
                    if (asset.getType() == AssetType.TEXT) {
                        continue;
                    }

                    // If the file is already downloaded, ignore
                    if (DownloadChecker.getDownloadState(owner.getContext(), asset)
                            == DownloadState.DOWNLOADED) {
                        continue;
                    }

                    AssetTask task = createDownloadTask(profile, asset);
                    if (task != null) {
                        task.setRequest(request);
                        // Collected rather than enqueued so tasks from all placements are handed
                        // over as one queue ordered by AssetTask.PriorityOrder.
                        assetTasks.add(task);
                        assetCount++;
                    }
                }
                if (assetCount == 0) {
                    owner.onAssetReady(profile);
                }
                cap--;
                entry = pq.poll();
            }
        }

        // enqueue the final list
        owner.getAssetCache().enqueueAll(assetTasks);
    }

    /**
     * Builds a task only for IMAGE (read as EndCardInfo) and VIDEO (read as VideoAsset) assets;
     * any other type leaves url null and returns null, as does a missing file name or a size of 0.
     */
    private AssetTask createDownloadTask(final ADProfile profile, Asset asset) {
        long size = 0L;
        String url = null;
        String fileName = null;
        String checksum = null;
        switch (asset.getType()) {
        case IMAGE:
            ADProfile.EndCardInfo img = (ADProfile.EndCardInfo) asset;
            size = img.getFileSize();
            url = img.getUrl();
            fileName = img.getFileName();
            checksum = img.getChecksum();
            break;
        case VIDEO:
            ADProfile.VideoAsset vid = (ADProfile.VideoAsset) asset;
            size = vid.getFileSize();
            url = vid.getUrl();
            fileName = vid.getFileName();
            checksum = vid.getChecksum();
            break;
        default:
            break;
        }
        if (url == null || fileName == null || size == 0) {
            return null;
        }

        AssetTask task = new AssetTask();
        task.setId(profile.getId());
        task.setSize(size);
        task.setUrl(url);
        // Plain string concatenation, so any path separator must already end the cache directory
        // string.
        task.setPath(FileCacheHelper.getInstance(owner.getContext()).getCacheDir() + fileName);
        // Both the task id and the group id are the profile id, so every asset of one profile
        // shares them.
        task.setGroupId(profile.getId());
        task.setChecksum(checksum);
        task.setCreatedAt(System.currentTimeMillis());
        // Each task gets its own listener bound to this profile; only completion and error have
        // work to do.
        task.setListener(new AssetCache.Listener() {
            @Override
            public void onQueued(AssetTask task) {}

            @Override
            public void onStart(AssetTask task) {}

            @Override
            public void onComplete(AssetTask task) {
                // Each finished asset checks the whole content, so the profile goes ready only
                // once its last missing file is present.
                if (DownloadChecker.isAllDownloaded(owner.getContext(), profile.getContent())) {
                    // Guards against a second ready notice when several of the profile's tasks
                    // finish after all files exist or when an earlier pass has already marked it.
                    if (profile.getState() == ProfileState.READY) {
                        if (SdkSettings.isDevelop) {
                            Logger.warn("ID[%d] is already READY", profile.getId());
                        }
                        return;
                    }
                    owner.onAssetReady(profile);
                }
            }

            @Override
            public void onError(AssetTask task, int error) {
                if (owner.getAdCallback() != null) {
                    owner.getAdCallback().report(String.format("Failed to download asset[%s] for error[%s]", task.getUrl(), AssetCache.describeError(error)));
                }
            }
        });
        return task;
    }
}
