/*
 * Holds everything the ad server has served, plus per-day counters of impressions and clicks, in
 * memory and in one JSON store file. The constructor loads the file, the setters replace parts of
 * it as SessionEventHandler's fetches arrive, and save writes it all back. Every method that reads
 * or changes the served data or the counters is synchronized on the instance. The serving config
 * sets the cache limit, the tracking switch, the profile filter and the debug server. The ad
 * list's profiles carry states that survive list updates. Small values such as the installation id
 * live in shared preferences instead.
 */
package com.torrobex.sdk.layout;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrobex.sdk.config.AdResponse;
import com.torrobex.sdk.config.ProfileFilter;
import com.torrobex.sdk.config.SdkSettings;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.ProfileState;
import com.torrobex.sdk.model.AdGroup;
import com.torrobex.sdk.model.AdGroupSet;
import com.torrobex.sdk.model.AdListState;
import com.torrobex.sdk.model.AdProfileList;
import com.torrobex.sdk.model.CounterMap;
import com.torrobex.sdk.model.GeoTarget;
import com.torrobex.sdk.util.DeviceInfo;
import com.torrobex.sdk.util.FileCacheHelper;
import com.torrobex.sdk.util.FileUtils;
import com.torrobex.sdk.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The local copy of what the ad server serves: the serving config, the placement hierarchy, the
 * ad list with the state of each profile, and the counters kept about them. It is saved as one
 * JSON file under the store path, where ProfileStore reads the profiles it serves.
 */
public class AdSource {
    /**
     * The preferences that hold the SDK's small values (request times, ids, version).
     */
    public static final String PREFS = "I2WSDK";
    public static final String STORE_FILE = "store.json";

    private Context context = null;
    private SharedPreferences prefs = null;
    private String storePath = null;
    /**
     * A new random id for each AdSource instance, unlike the profile id, which is kept across
     * runs.
     */
    private String sessionKey = UUID.randomUUID().toString();
    /**
     * Held only in memory: load and save never touch it, so each instance starts at NONE.
     */
    private AdListState adListState = AdListState.NONE;

    /**
     * Each raw JSON is kept beside its parsed form because save writes the JSON back, not the
     * parsed objects.
     */
    private JSONObject servingJson = null;
    private AdResponse response = null;
    private JSONObject groupsJson = null;
    private AdGroupSet groupSet = null;
    private List<ADProfile> profiles = null;
    // server time minus local time, from the last ad list
    private long timeOffset = 0;
    private JSONObject geoJson = null;
    private GeoTarget geoTarget = null;
    /**
     * Wall-clock time of the last parsed geo target. 0 means never, which makes the geo check due
     * on the first refresh that has an endpoint.
     */
    private long geoCheckedAt = 0;
    // per day counts: by profile id, and applied impressions by ad group name
    private CounterMap impressions = new CounterMap();
    private CounterMap clicks = new CounterMap();
    private CounterMap groupImpressions = new CounterMap();

    /**
     * Not saved; the value lasts only as long as this instance.
     */
    private boolean testMode = false;
    private String customCategory = null;

    public AdSource(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // getDir creates the private folder if it does not exist, so the store path is always a
        // directory.
        this.storePath = context.getDir("I2WSTORE", Context.MODE_PRIVATE).getPath();
        load();
    }

    private synchronized void load() {
        // An empty or null read leaves every field at its starting value.
        String text = FileUtils.readFile(new File(storePath, STORE_FILE).getPath(), "", "UTF-8");
        if (text == null || text.length() == 0) {
            return;
        }
        try {
            JSONObject store = new JSONObject(text);
            if (store.has("serving")) {
                // Going through the setters checks each stored part just as a fresh fetch is
                // checked.
                setAdResponse(store.getJSONObject("serving"));
            }
            if (store.has("groups")) {
                setAdGroupSet(store.getJSONObject("groups"));
            }
            if (store.has("geo")) {
                setGeoTarget(store.getJSONObject("geo"));
            }
            // setGeoTarget above stamps the check time with now; this line puts back the saved
            // time, so loading does not push back the next geo check.
            geoCheckedAt = store.optLong("geo_checked_at", 0);
            timeOffset = store.optLong("time_offset", 0);
            JSONArray items = store.optJSONArray("profiles");
            for (int i = 0; items != null && i < items.length(); ++i) {
                JSONObject item = items.getJSONObject(i);
                ADProfile profile = ADProfile.parse(item.getJSONObject("item"));
                if (profile != null) {
                    // An unknown state name throws and ends the load here. The profiles read so
                    // far stay, and the counters keep their empty start values.
                    profile.setState(ProfileState.valueOf(item.getString("state")));
                    if (profiles == null) {
                        profiles = new ArrayList<ADProfile>();
                    }
                    profiles.add(profile);
                }
            }
            int minDay = today() - 31;
            impressions = CounterMap.parse(store.optJSONObject("impressions"), minDay);
            clicks = CounterMap.parse(store.optJSONObject("clicks"), minDay);
            groupImpressions = CounterMap.parse(store.optJSONObject("group_impressions"), minDay);
        } catch (Exception e) {
            Logger.error(e);
        }
        // If a counter parse gives null, that counter starts empty, so the recording methods never
        // meet null.
        if (impressions == null) {
            impressions = new CounterMap();
        }
        if (clicks == null) {
            clicks = new CounterMap();
        }
        if (groupImpressions == null) {
            groupImpressions = new CounterMap();
        }
    }

    /**
     * Writes the store to a new file and moves it into place, so a reader never sees half of it.
     */
    public synchronized void save() {
        try {
            JSONObject store = new JSONObject();
            // putOpt leaves out a part that is null, so a part never fetched is absent from the
            // file and load skips it.
            store.putOpt("serving", servingJson);
            store.putOpt("groups", groupsJson);
            store.putOpt("geo", geoJson);
            store.put("geo_checked_at", geoCheckedAt);
            store.put("time_offset", timeOffset);
            if (profiles != null) {
                JSONArray items = new JSONArray();
                for (ADProfile profile : profiles) {
                    // Each profile is saved as its state's name beside its raw JSON, the pair load
                    // reads back.
                    items.put(new JSONObject().put("state", profile.getState().name())
                            .put("item", profile.getJson()));
                }
                store.put("profiles", items);
            }
            store.putOpt("impressions", CounterMap.toJson(impressions));
            store.putOpt("clicks", CounterMap.toJson(clicks));
            store.putOpt("group_impressions", CounterMap.toJson(groupImpressions));
            File tmp = new File(storePath, STORE_FILE + ".tmp");
            // The rename runs only after a full write; if the write fails, the old file stays as
            // it was.
            if (FileUtils.writeFile(tmp.getPath(), store.toString())) {
                tmp.renameTo(new File(storePath, STORE_FILE));
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private static int today() {
        long now = System.currentTimeMillis();
        // Adds the time zone's offset at this instant before dividing by a day's milliseconds, so
        // the day number turns over at local midnight. For example, with a +9 hour offset, 16:00
        // UTC counts as 01:00 of the next local day.
        return (int) ((now + TimeZone.getDefault().getOffset(now)) / (24L * 3600L * 1000L));
    }

    /***************************************************************
     * Served data
     ***************************************************************/

    public synchronized AdResponse getAdResponse() {
        return response;
    }

    public synchronized void setAdResponse(JSONObject json) {
        // The raw JSON is kept even when it does not parse, so save writes it back as received.
        response = AdResponse.fromJson(json);
        servingJson = json;
    }

    public synchronized boolean setAdGroupSet(JSONObject json) {
        AdGroupSet set = AdGroupSet.parse(json);
        // A set that does not parse leaves the current one in place and returns false, which
        // SessionEventHandler takes as no change.
        if (set == null) {
            return false;
        }
        groupSet = set;
        groupsJson = json;
        return true;
    }

    /**
     * A profile that comes again unchanged keeps its state; one the new list drops stays as
     * MARK_DELETED until the list changes in background.
     */
    public synchronized boolean setAdList(JSONObject json) {
        AdProfileList list = AdProfileList.parse(json);
        if (list == null) {
            return false;
        }
        // Starts from the new list's profiles. A profile whose JSON text matches the stored
        // profile of the same id takes over its state; a changed one keeps whatever state parsing
        // gave it.
        List<ADProfile> merged = new ArrayList<ADProfile>(list.getProfiles());
        for (ADProfile profile : merged) {
            ADProfile old = getProfile(profile.getId());
            if (old != null && old.getJson().toString().equals(profile.getJson().toString())) {
                profile.setState(old.getState());
            }
        }
        // Old profiles absent from the new list are carried over once as MARK_DELETED. One already
        // marked and still absent is not carried again, so it drops out at this update.
        for (int i = 0; profiles != null && i < profiles.size(); ++i) {
            ADProfile old = profiles.get(i);
            boolean kept = false;
            for (ADProfile profile : list.getProfiles()) {
                kept |= profile.getId() == old.getId();
            }
            if (!kept && old.getState() != ProfileState.MARK_DELETED) {
                old.setState(ProfileState.MARK_DELETED);
                merged.add(old);
            }
        }
        profiles = merged;
        // Records how far the server clock is ahead of the local one. For example, a server time
        // of 1,000,500 against a local 1,000,000 gives 500, which getCurrentTimeMs adds. A list
        // without a positive server time resets the offset to 0.
        timeOffset = list.getServerTime() > 0 ? list.getServerTime() - System.currentTimeMillis() : 0;
        return true;
    }

    /**
     * In background nothing is on screen, so the profiles the ad list dropped go for good.
     */
    public synchronized void handleBackgroundAdListChange() {
        if (profiles == null) {
            return;
        }
        List<ADProfile> kept = new ArrayList<ADProfile>();
        for (ADProfile profile : profiles) {
            if (profile.getState() != ProfileState.MARK_DELETED) {
                kept.add(profile);
            }
        }
        profiles = kept;
        // Saved at once, so the dropped profiles leave the file too.
        save();
    }

    public synchronized void setGeoTarget(JSONObject json) {
        // A target that does not parse changes nothing, not even the check time, so the next
        // refresh tries again.
        GeoTarget target = GeoTarget.parse(json);
        if (target != null) {
            geoTarget = target;
            geoJson = json;
            geoCheckedAt = System.currentTimeMillis();
        }
    }

    public synchronized long getGeoCheckedAt() {
        return geoCheckedAt;
    }

    public synchronized AdListState getAdListState() {
        return adListState;
    }

    public synchronized void setAdListState(AdListState state) {
        adListState = state;
    }

    /**
     * Serving needs the serving config, the ad groups and an ad list, fetched now or saved before.
     */
    public synchronized boolean isReady() {
        return response != null && groupSet != null && profiles != null;
    }

    /***************************************************************
     * Identity
     ***************************************************************/

    public String getAppId() {
        return context.getPackageName();
    }

    /**
     * This installation's id, made once and kept.
     */
    public synchronized String getProfileId() {
        // Stored with apply, which writes in the background. The in-memory preferences already
        // hold the id, so later calls return the same value.
        String id = prefs.getString("profile_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("profile_id", id).apply();
        }
        return id;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public int getVersion() {
        return SdkSettings.version;
    }

    public synchronized boolean isTrackingDisabled() {
        // Tracking counts as on unless the serving config has tracker settings that say it is
        // disabled; with no serving config, tracking is on.
        return response != null && response.getTrackerSettings() != null
                && !response.getTrackerSettings().isEnabled();
    }

    public String getStorePath() {
        return storePath;
    }

    /**
     * Passed to the profile store with each lookup; 1 in test mode.
     */
    public int getFlags() {
        return testMode ? 1 : 0;
    }

    /***************************************************************
     * Groups
     ***************************************************************/

    public synchronized AdGroupSet getAdGroupSet() {
        return groupSet;
    }

    public synchronized List<AdGroup> getAdGroups() {
        return groupSet == null ? null : groupSet.getGroups();
    }

    /**
     * The group that names this placement.
     */
    public synchronized AdGroup getAdGroup(String placement) {
        return groupSet == null ? null : groupSet.findGroupByPlacement(placement);
    }

    public synchronized AdGroup getGroup(String name) {
        return groupSet == null ? null : groupSet.findGroupByName(name);
    }

    public synchronized AdGroup getGroupById(String id) {
        // Linear search by id; a null id or no group set gives null.
        for (int i = 0; groupSet != null && id != null && i < groupSet.getGroups().size(); ++i) {
            if (id.equals(groupSet.getGroups().get(i).getId())) {
                return groupSet.getGroups().get(i);
            }
        }
        return null;
    }

    /***************************************************************
     * Profiles
     ***************************************************************/

    /**
     * Never null; without one in the serving config the defaults apply.
     */
    public synchronized ProfileFilter getProfileFilter() {
        ProfileFilter filter = response == null ? null : response.getProfileFilter();
        // The default is built from an empty JSON object, so each call without a config filter
        // returns a new default object.
        return filter != null ? filter : ProfileFilter.fromJson(new JSONObject());
    }

    /**
     * A copy, so callers may walk it while the list changes.
     */
    public synchronized List<ADProfile> getProfiles() {
        // Only the list is copied. The profiles are the same objects, so a state set on them is
        // seen by the store.
        return profiles == null ? null : new ArrayList<ADProfile>(profiles);
    }

    public synchronized ADProfile getProfile(int id) {
        // Searches the live list, not a copy, so the profile returned is the stored object itself.
        for (int i = 0; profiles != null && i < profiles.size(); ++i) {
            if (profiles.get(i).getId() == id) {
                return profiles.get(i);
            }
        }
        return null;
    }

    public synchronized void setProfileState(ADProfile profile, ProfileState state) {
        profile.setState(state);
        // The caller's object may come from an earlier list, so the stored profile with the same
        // id is updated too and the saved state matches.
        ADProfile kept = getProfile(profile.getId());
        if (kept != null) {
            kept.setState(state);
        }
        save();
    }

    /**
     * The time as the server sees it.
     */
    public synchronized long getCurrentTimeMs() {
        return System.currentTimeMillis() + timeOffset;
    }

    /***************************************************************
     * Prefetch
     ***************************************************************/

    /**
     * Impressions of the group counted today.
     */
    public synchronized int getSlotCount(String groupName) {
        CounterMap.IntCounter counter = groupImpressions.getCounter(groupName);
        // A group that has never been counted gives 0.
        return counter == null ? 0 : counter.get(today());
    }

    /**
     * With less free space than the cache may take, each group prefetches one profile only.
     */
    public synchronized boolean isPreferCache() {
        long limit = response == null ? 0 : response.getCacheDiskLimit();
        // Without a serving config the limit is 0, and no usable space is below 0, so the answer
        // is false.
        return new File(FileCacheHelper.getInstance(context).getCacheDir()).getUsableSpace() < limit;
    }

    public boolean isPrefetchAllowed() {
        return FileCacheHelper.isStorageAvailable();
    }

    /***************************************************************
     * Counters
     ***************************************************************/

    public void putLong(String key, long value) {
        // Goes to the preferences, not the store file, and is written with apply.
        prefs.edit().putLong(key, value).apply();
    }

    public synchronized boolean applyImpressionCounts(Map<String, Integer> counts) {
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            // Each entry adds its count to the named group's tally for today; the result is always
            // true.
            groupImpressions.increment(count.getKey(), today(), count.getValue());
        }
        return true;
    }

    public synchronized void recordImpression(int id) {
        // Profile ids are keyed as strings, the key type the counter maps use.
        impressions.increment(String.valueOf(id), today(), 1);
    }

    public synchronized void recordClick(int id) {
        clicks.increment(String.valueOf(id), today(), 1);
    }

    /***************************************************************
     * Ad list address
     ***************************************************************/

    /**
     * The debug server when the serving config names one, else the server of the serving config.
     */
    public synchronized String getServerHost() {
        if (response != null && response.getDebugConfig() != null
                && response.getDebugConfig().getServer() != null) {
            return response.getDebugConfig().getServer();
        }
        return SdkSettings.adConfigUrl.replaceFirst("^(\\w+://[^/]+).*$", "$1");
    }

    public String getDeviceType() {
        return DeviceInfo.getDeviceType(context);
    }

    /**
     * The geographic group the geo endpoint gave, the ad list's category.
     */
    public synchronized GeoTarget getCategory() {
        // A target without a group counts as no category.
        return geoTarget != null && geoTarget.getGroup() != null ? geoTarget : null;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public String getCustomCategory() {
        return customCategory;
    }

    public void setCustomCategory(String customCategory) {
        this.customCategory = customCategory;
    }
}
