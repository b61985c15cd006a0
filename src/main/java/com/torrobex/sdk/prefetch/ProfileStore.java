/*
 * Serves each placement one profile from the JSON store, which is re-parsed only when the file's
 * text changes. fetch first tries profiles already bound to the request, then picks the best
 * servable one and counts it in the session tally. Bindings, tally and profile list are shared
 * state, guarded by the instance lock that every public method takes. updateGroups must run before
 * fetch can return anything. onSessionStart resets the tally, and onSessionEnd drops only the
 * session-long stream bindings.
 */
package com.torrobex.sdk.prefetch;

import com.torrobex.sdk.config.ProfileFilter;
import com.torrobex.sdk.layout.AdSource;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.ProfileState;
import com.torrobex.sdk.model.ADProfile.ProfileType;
import com.torrobex.sdk.model.AdGroup;
import com.torrobex.sdk.model.AdGroupSet;
import com.torrobex.sdk.prefetch.AdManager.LoadOptions;
import com.torrobex.sdk.prefetch.SdkController.ContextState.Visibility;
import com.torrobex.sdk.util.AdValidator;
import com.torrobex.sdk.util.FileUtils;
import com.torrobex.sdk.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves profiles to placements out of the store that AdSource saves under the store path. A
 * placement gets a profile of its ad group that runs now: the highest priority first and, among
 * equals, the one served least this session. A profile handed to a request stays with that
 * request for the group's TTL (seconds, by ad group id); a stream profile registered for a
 * request stays with it for the session.
 */
public class ProfileStore {
    private File file = null;
    /**
     * Full text of the last store that parsed without error; load compares whole strings against
     * it to skip reparsing.
     */
    private String loaded = null;
    private List<ADProfile> profiles = new ArrayList<ADProfile>();
    /**
     * Added to the device clock to form "now" for validity, bindings and hour-of-day checks; it
     * comes from the store's time_offset.
     */
    private long timeOffset = 0;
    private AdGroupSet groupSet = null;
    /**
     * Replaced wholesale by updateGroups; values are seconds, and a missing, zero or negative
     * entry means fetch binds nothing.
     */
    private Map<String, Integer> ttlMap = new HashMap<String, Integer>();
    // request key -> {profile id, until}
    private Map<String, long[]> bindings = new HashMap<String, long[]>();
    /**
     * Profile id to times picked by fresh selection this session; returning a bound profile does
     * not add to it.
     */
    private Map<Integer, Integer> served = new HashMap<Integer, Integer>();

    public ProfileStore(String path) {
        this.file = new File(path, AdSource.STORE_FILE);
    }

    /**
     * The profile for this request, or null. With readyOnly only profiles whose assets are all
     * downloaded count.
     */
    public synchronized ADProfile fetch(String appId, String requestId, String placement, int width,
            int flags, int frequency, boolean readyOnly, Visibility visibility, ProfileFilter filter,
            LoadOptions options) {
        // groupSet stays null until updateGroups runs, so every fetch returns null before that.
        AdGroup group = groupSet == null ? null : groupSet.findGroupByPlacement(placement);
        if (group == null || AdValidator.isSessionBlocked(visibility, null, filter)) {
            return null;
        }
        // Runs after the group and session checks, so an unknown or blocked placement never
        // touches the file.
        load();
        long now = System.currentTimeMillis() + timeOffset;
        // The plain request id holds the TTL binding made below; the CPD and CPH suffixed keys
        // match only if a caller registered a stream profile under exactly that key.
        for (String key : new String[] {requestId, requestId + "_" + ProfileType.CPD, requestId + "_" + ProfileType.CPH}) {
            long[] binding = bindings.get(key);
            // An expired binding (until <= now) is ignored but not removed; an id no longer in the
            // reloaded store resolves to null.
            ADProfile bound = binding == null || binding[1] <= now ? null : find((int) binding[0]);
            // A bound profile must still pass every servable check; otherwise lookup falls through
            // to fresh selection.
            if (bound != null && isServable(bound, group, appId, now, readyOnly, visibility, filter, frequency)) {
                return bound;
            }
        }
        ADProfile best = null;
        for (ADProfile profile : profiles) {
            if (isServable(profile, group, appId, now, readyOnly, visibility, filter, frequency)
                    && (best == null || isBetter(profile, best))) {
                best = profile;
            }
        }
        if (best != null) {
            served.put(best.getId(), servedCount(best) + 1);
            Integer ttl = ttlMap.get(group.getId());
            if (ttl != null && ttl > 0) {
                // Overwrites any earlier binding for this request; e.g. a 30 s TTL binds until now
                // + 30000 ms.
                bindings.put(requestId, new long[] {best.getId(), now + ttl * 1000L});
            }
        }
        return best;
    }

    public synchronized void registerStreamProfile(String appId, ADProfile profile, String key) {
        // Long.MAX_VALUE never expires and is the marker onSessionEnd uses to drop stream
        // bindings.
        bindings.put(key, new long[] {profile.getId(), Long.MAX_VALUE});
    }

    public synchronized void updateGroups(List<AdGroup> groups, AdGroupSet groupSet, Map<String, Integer> ttlMap) {
        this.groupSet = groupSet;
        this.ttlMap = ttlMap;
    }

    /**
     * Each session rotates the profiles afresh.
     */
    public synchronized void onSessionStart() {
        served.clear();
    }

    /**
     * Stream profiles are kept for one session; profiles held for a TTL stay.
     */
    public synchronized void onSessionEnd() {
        Iterator<long[]> it = bindings.values().iterator();
        while (it.hasNext()) {
            // TTL bindings have finite ends, so only stream registrations match and are removed.
            if (it.next()[1] == Long.MAX_VALUE) {
                it.remove();
            }
        }
    }

    private boolean isServable(ADProfile profile, AdGroup group, String appId, long now,
            boolean readyOnly, Visibility visibility, ProfileFilter filter, int frequency) {
        // Default-timezone calendar, so the active hour is the device's local hour of the
        // offset-adjusted time.
        Calendar local = Calendar.getInstance();
        local.setTimeInMillis(now);
        return (!readyOnly || profile.getState() == ProfileState.READY)
                && profile.isValid(now)
                && profile.isForApp(appId)
                && Arrays.asList(profile.getAdGroupIds()).contains(group.getId())
                && profile.isActiveAt(local.get(Calendar.HOUR_OF_DAY))
                && !AdValidator.isFiltered(profile, visibility, filter, frequency);
    }

    /**
     * E.g. priority 5 beats 3; at equal priority, one served 0 times beats one served 1 time; on a
     * full tie, the higher sequence wins.
     */
    private boolean isBetter(ADProfile profile, ADProfile than) {
        if (profile.getPriority() != than.getPriority()) {
            return profile.getPriority() > than.getPriority();
        }
        if (servedCount(profile) != servedCount(than)) {
            return servedCount(profile) < servedCount(than);
        }
        return profile.getSequence() > than.getSequence();
    }

    private int servedCount(ADProfile profile) {
        Integer count = served.get(profile.getId());
        return count == null ? 0 : count;
    }

    private ADProfile find(int id) {
        for (ADProfile profile : profiles) {
            if (profile.getId() == id) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Reads the profiles again when the store file changed.
     */
    private void load() {
        // A null read keeps the previously loaded profiles untouched.
        String text = FileUtils.readFile(file.getPath(), "", "UTF-8");
        if (text == null || text.equals(loaded)) {
            return;
        }
        try {
            JSONObject store = new JSONObject(text);
            List<ADProfile> read = new ArrayList<ADProfile>();
            JSONArray items = store.optJSONArray("profiles");
            for (int i = 0; items != null && i < items.length(); ++i) {
                // Each array entry holds the profile under "item" and its download state under
                // "state".
                ADProfile profile = ADProfile.parse(items.getJSONObject(i).getJSONObject("item"));
                if (profile != null) {
                    // An unknown state name throws, abandoning the whole load; loaded stays
                    // unchanged, so the next fetch retries.
                    profile.setState(ProfileState.valueOf(items.getJSONObject(i).getString("state")));
                    read.add(profile);
                }
            }
            // The list is swapped only after every entry parsed, so fetch never sees a half-read
            // store.
            profiles = read;
            timeOffset = store.optLong("time_offset", 0);
            loaded = text;
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
