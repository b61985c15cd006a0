package com.torrobex.sdk.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.torrobex.sdk.StandIn;
import com.torrobex.sdk.prefetch.AdManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EventTrackingTest {

    private static JSONObject find(List<JSONObject> events, String type) {
        for (JSONObject event : events) {
            if (type.equals(event.optString("type"))) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void uploadsAppAndCustomEventsToTheServersEndpoint() throws Exception {
        Application app = StandIn.freshSdk();
        final AdManager manager = AdManager.getInstance(app);
        StandIn.await("the serving config", manager::isAdEnabled);

        manager.onActivityResume();
        Thread.sleep(50);
        manager.onActivityPause();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        manager.trackEvent("search", new JSONObject().put("query", "shoes"));
        manager.trackEvent("share", new JSONObject().put("to", "mail").put("count", 2));
        manager.trackEvent("", new JSONObject().put("oops", true));

        StandIn.await("the upload", () -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // the last event tracked may go in the next batch
            return find(StandIn.uploadedEvents(), "") != null && find(StandIn.uploadedEvents(), "close") != null;
        });
        List<JSONObject> events = StandIn.uploadedEvents();
        assertEquals("app", find(events, "open").getString("category"));
        assertTrue(find(events, "close").getJSONObject("data").getInt("duration") >= 50);
        assertEquals("shoes", find(events, "search").getJSONObject("data").getString("query"));
        assertEquals("custom", find(events, "share").getString("category"));
        assertEquals(2, find(events, "share").getJSONObject("data").getInt("count"));
        assertEquals(true, find(events, "").getJSONObject("data").getBoolean("oops"));
        assertEquals(app.getPackageName(), find(events, "register").getString("app_id"));
    }
}
