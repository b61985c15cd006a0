package com.torrobex.sdk.model;

public class Placement {
    private AdType type = null;
    private GroupType groupType = null;
    private String name = null;

    public Placement(AdType type, GroupType groupType, String name) {
        this.type = type;
        this.groupType = groupType;
        this.name = name;
    }

    public String getPlacementName() {
        return name;
    }
}
