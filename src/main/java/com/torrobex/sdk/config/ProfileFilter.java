package com.torrobex.sdk.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Which profiles may be served and prefetched: the dispatch window, the per-session frequency cap,
 * serving in background, and per ad group the prefetch slots.
 */
public class ProfileFilter {

    public static class Slot {
        private int max = 0;
        private int used = 0;

        /**
         * How many profiles of the group are prefetched.
         */
        public int getMax() {
            return max;
        }

        /**
         * Handed to the asset downloads of those profiles as their mask.
         */
        public int getUsed() {
            return used;
        }
    }

    public static class PlacementFilter {
        private List<Slot> slots = new ArrayList<Slot>();

        /**
         * The slot for the index-th ad of the group, or null past the last slot.
         */
        public Slot getSlot(int index) {
            return index >= 0 && index < slots.size() ? slots.get(index) : null;
        }
    }

    private long windowMs = 24L * 3600L * 1000L;
    private int maxFrequency = 0;
    private boolean backgroundAllowed = true;
    private Map<String, PlacementFilter> placements = new HashMap<String, PlacementFilter>();

    public static ProfileFilter fromJson(JSONObject jconfig) {
        if (jconfig == null) {
            return null;
        }
        ProfileFilter filter = new ProfileFilter();
        filter.windowMs = jconfig.optLong("window", filter.windowMs);
        filter.maxFrequency = jconfig.optInt("max_frequency", 0);
        filter.backgroundAllowed = jconfig.optBoolean("background", true);
        JSONObject groups = jconfig.optJSONObject("slots");
        if (groups != null) {
            JSONArray names = groups.names();
            for (int i = 0; names != null && i < names.length(); ++i) {
                String name = names.optString(i);
                PlacementFilter placement = new PlacementFilter();
                JSONArray slots = groups.optJSONArray(name);
                for (int j = 0; slots != null && j < slots.length(); ++j) {
                    JSONObject raw = slots.optJSONObject(j);
                    Slot slot = new Slot();
                    slot.max = raw == null ? 0 : raw.optInt("max", 0);
                    slot.used = raw == null ? 0 : raw.optInt("used", 0);
                    placement.slots.add(slot);
                }
                filter.placements.put(name, placement);
            }
        }
        return filter;
    }

    /**
     * Never null: a group without slots gets none.
     */
    public PlacementFilter forPlacement(String groupName) {
        PlacementFilter placement = placements.get(groupName);
        return placement != null ? placement : new PlacementFilter();
    }

    /**
     * Length of the dispatch cycle in ms.
     */
    public long getWindowMs() {
        return windowMs;
    }

    /**
     * Ads per session; 0 sets no cap.
     */
    public int getMaxFrequency() {
        return maxFrequency;
    }

    public boolean isBackgroundAllowed() {
        return backgroundAllowed;
    }
}
