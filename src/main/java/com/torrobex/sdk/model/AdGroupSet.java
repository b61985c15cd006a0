/*
 * Builds an ad group collection from a JSON object that holds "updated_time" and a "groups" array.
 * parse passes each group through addGroup, which keeps the list and the placement index in step.
 * findGroupByName scans the list, while findGroupByPlacement reads the index.
 */
package com.torrobex.sdk.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.torrobex.sdk.util.Logger;

/**
 * Holds groups in parse order plus an index from placement name to its group.
 */
public class AdGroupSet {
    private List<AdGroup> groups = null;
    private Map<String, AdGroup> placementMap = null;
    private long updatedTime;
    
    //construct the group map from group list object
    public static AdGroupSet parse(JSONObject input) {
        AdGroupSet groupSet = null;
        
        // A group that AdGroup.parse rejects is skipped. A missing "updated_time" or "groups" key,
        // or an array entry that is not an object, throws here and makes the whole set null.
        try {
            groupSet = new AdGroupSet();
            groupSet.updatedTime = input.getLong("updated_time");
            JSONArray groupArray = input.getJSONArray("groups");
            int nodeCount = groupArray.length();
            for(int i = 0; i < nodeCount; ++i) {
                AdGroup group = AdGroup.parse(groupArray.getJSONObject(i));
                // The placement index is filled only through addGroup, not by adding to the list
                // directly.
                if (group != null) {
                    groupSet.addGroup(group);
                }
            }
        } catch(Exception ex) {
            Logger.error(ex);
            groupSet = null;
        }
        return groupSet;
    }
    
    public AdGroupSet() {
        groups = new ArrayList<AdGroup>();
        placementMap = new HashMap<String, AdGroup>();
        // Stays 0 for a set built with this constructor rather than through parse.
        updatedTime = 0;
    }
    
    public long getUpdatedTime() {
        return updatedTime;
    }
    
    public List<AdGroup> getGroups() {
        return groups;
    }

    public void addGroup(AdGroup group) {
        groups.add(group);
        // A placement name listed in several groups maps to the group added last.
        for(Placement placement : group.getPlacements()) {
            placementMap.put(placement.getPlacementName(), group);
        }
    }
    
    /**
     * Linear scan that returns the first group with this name.
     */
    public AdGroup findGroupByName(String name) {
        AdGroup group = null;
        
        if(groups == null || name == null) {
            return null;
        }
        
        for(AdGroup g : groups) {
            // Names are compared case-sensitively.
            if(g.getName().equals(name)) {
                group = g;
                break;
            }
        }
        return group;
    }
    
    public AdGroup findGroupByPlacement(String placementName) {
        AdGroup group = null;
        
        if(placementMap != null) {
            // A placement name that is not in the index gives null.
            group = placementMap.get(placementName);
        }
        return group;
    }
}
