/*
 * Turns one ad group JSON object into an AdGroup that holds a name, an optional id, an ad type, a
 * group type and one Placement per entry of its "placements" array. parse reads the fields, fills
 * in the group type from the ad type when needed, and then builds placements that each carry the
 * group's type and group type. Any parse failure discards the whole group.
 */
package com.torrobex.sdk.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.torrobex.sdk.util.Logger;

public class AdGroup {
    private String id = null;
    private String name = null;
    private AdType type = null;
    private GroupType groupType = null;
    private List<Placement> placements = null;

    //construct a group from group object
    public static AdGroup parse(JSONObject input) {
        // Stays null unless every required key parses, so callers get either a complete group or
        // null, never a partial one.
        AdGroup group = null;

        try {
            String groupName = input.getString("name");
            String typeName = input.getString("type");
            String groupTypeName = input.has("group_type") ? input.getString("group_type") : null;

            AdType type = AdType.parse(typeName);
            // A "group_type" key that is absent is passed on as null, and the result of
            // GroupType.parse decides whether the ad type below fills it in.
            GroupType groupType = GroupType.parse(groupTypeName);
            //derive the groupType from the type if it is not set
            if(groupType == GroupType.UNKNOWN && type != null) {
                // Worked case: type "stream" with no group_type gives GroupType.STREAM, provided
                // GroupType.parse yields UNKNOWN. CARD and UNKNOWN have no matching group type, so
                // the group type stays UNKNOWN for them.
                switch(type) {
                    case SPLASH:
                        groupType = GroupType.SPLASH;
                        break;
                    case STREAM:
                        groupType = GroupType.STREAM;
                        break;
                    case CONTENT:
                        groupType = GroupType.CONTENT;
                        break;
                    case BANNER:
                        groupType = GroupType.BANNER;
                        break;
                    case UNKNOWN:
                    case CARD:
                        //do nothing
                        break;
                }
            }
            group = new AdGroup(type, groupType, groupName);
            // "id" is optional; a group without one has a null id.
            group.id = input.optString("id", null);

            //construct placements
            JSONArray array = input.getJSONArray("placements");
            int nodeCount = array.length();
            for(int i = 0; i < nodeCount; ++i) {
                // Each array entry must be a string. A non-string entry or a missing "placements"
                // key throws, and the catch then drops the group.
                Placement placement = new Placement(type, groupType, array.getString(i));
                group.addPlacement(placement);
            }
        } catch(Exception ex) {
            // The error is logged in every build, not only in develop builds.
            Logger.error(ex);
            group = null;
        }
        return group;
    }

    public AdGroup(AdType type, GroupType groupType, String name) {
        placements = new ArrayList<Placement>();

        this.type = type;
        this.groupType = groupType;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public GroupType getGroupType() {
        return groupType;
    }

    /**
     * Returns the live list, so changes made by a caller also change this group.
     */
    public List<Placement> getPlacements() {
        return placements;
    }

    public void addPlacement(Placement placement) {
        placements.add(placement);
    }
}
