/*
 * Checks three things. A FileEventStore whose upload fails keeps its events on disk for a later
 * store on the same directory, which uploads them in order and then empties the directory.
 * EventType converts names the same way under a Turkish default locale. A tracker whose server
 * config has tracking disabled writes nothing to its event file.
 */
package com.torrobex.sdk.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.torrobex.sdk.StandIn;
import com.torrobex.sdk.layout.AdSource;
import com.torrobex.sdk.prefetch.EventDispatcher;
import com.torrobex.sdk.prefetch.SdkController;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {

    @Test
    public void aFailedUploadKeepsTheEventsForTheNextFlush() throws Exception {
        Application app = StandIn.freshSdk();
        File dir = app.getDir("events", Context.MODE_PRIVATE);
        // Port 1 on the loopback address is an endpoint the upload cannot reach.
        new FileEventStore(dir, "http://127.0.0.1:1/events").add("{\"type\":\"first\"}");
        // A second store on the same directory, so the event added through the first store must
        // survive that store object.
        FileEventStore offline = new FileEventStore(dir, "http://127.0.0.1:1/events");
        offline.add("{\"type\":\"second\"}");
        try {
            offline.flush();
        } catch (Exception expected) {
            // the upload failed
        }
        // The failed flush sent nothing.
        assertTrue(StandIn.uploadedEvents().isEmpty());

        new FileEventStore(dir, System.getProperty("sdk.server") + "/events").flush();
        assertEquals(2, StandIn.uploadedEvents().size());
        assertEquals("second", StandIn.uploadedEvents().get(1).getString("type"));
        assertEquals(0, dir.list().length);
    }

    @Test
    public void eventNamesAreReadAndWrittenTheSameInATurkishLocale() {
        Locale locale = Locale.getDefault();
        // In the Turkish locale, lowercasing "I" gives a dotless i, so a conversion that uses the
        // default locale would turn "CLICK" into a name other than "click".
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals(EventType.CLICK, EventType.parse("click"));
            assertEquals("click", EventType.toLowerName(EventType.CLICK));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void trackingTurnedOffByTheServerStoresNothing() throws Exception {
        Application app = StandIn.freshSdk();
        File dir = app.getDir("I2WEVENTS", Context.MODE_PRIVATE);
        // Each pass builds a fresh AdSource and controller on the same directory. The 600000 ms
        // flush delay, which is ten minutes, means no upload is due during the test, so tracked
        // events stay in the file read below.
        for (boolean enabled : new boolean[] {true, false}) {
            AdSource source = new AdSource(app);
            source.setAdResponse(new JSONObject().put("tracker",
                    new JSONObject().put("enabled", enabled).put("flush_delay", 600000)));
            EventTracker tracker = new SdkController(app, new EventDispatcher(), source).getEventTracker();
            tracker.start();
            tracker.trackCustom(enabled ? "on" : "off", new JSONObject());
        }
        // Reads the "events" file in that directory.
        String stored = new String(java.nio.file.Files.readAllBytes(new File(dir, "events").toPath()));
        assertTrue(stored.contains("\"on\""));
        assertFalse(stored.contains("\"off\""));
    }
}
