package com.torrobex.sdk.model;

public class Placement {
    private String name = null;

    /**
     * The type and group type are the ad group's; only the name is read from here.
     */
    public Placement(AdType type, GroupType groupType, String name) {
        this.name = name;
    }

    public String getPlacementName() {
        return name;
    }
}
