package com.torrobex.sdk.event;

import com.torrobex.sdk.config.TrackerSettings;

import java.io.File;

public class EventStoreFactory {
    public static EventStore create(File dir, TrackerSettings settings) {
        // Only the store option is passed on here; the flush delay and minimum video view time
        // come from the same settings but are read in EventTracker.start.
        return new FileEventStore(dir, settings.getStoreOption());
    }
}
