package com.torrobex.sdk.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.torrobex.sdk.StandIn;
import com.torrobex.sdk.prefetch.AdManager;
import com.torrobex.sdk.prefetch.SdkController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EventTrackingTest {

    /**
     * Returns the first event of the type, or null. optString gives "" to an event with no type
     * member, so a search for "" also matches such events.
     */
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
        // These 50 ms between resume and pause are the lower bound asserted on the close event's
        // duration.
        Thread.sleep(50);
        manager.onActivityPause();
        // Advances the main looper 2 s, so work the pause scheduled on it runs before the custom
        // events are tracked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        manager.trackEvent("search", new JSONObject().put("query", "shoes"));
        manager.trackEvent("share", new JSONObject().put("to", "mail").put("count", 2));
        // An event with an empty type is still stored and uploaded, and the await below looks for
        // it.
        manager.trackEvent("", new JSONObject().put("oops", true));

        // Each poll advances the looper 1 s, so delayed flushes get their turn.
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
        // The register event carries the application's package name as app_id.
        assertEquals(app.getPackageName(), find(events, "register").getString("app_id"));
    }

    /**
     * An event stored while an upload runs (here from within the upload, once the engine has
     * stopped tracking on its own) leaves in the next flush, with no later event to start one.
     */
    @Test
    public void anEventStoredWhileAnUploadRunsIsUploadedNext() throws Exception {
        Application app = StandIn.freshSdk();
        final AdManager manager = AdManager.getInstance(app);
        Field controller = AdManager.class.getDeclaredField("controller");
        controller.setAccessible(true);
        final EventTracker tracker = ((SdkController) controller.get(manager)).getEventTracker();
        final Field store = EventTracker.class.getDeclaredField("eventStore");
        store.setAccessible(true);
        // requests[0] is the request count seen at the last poll, and requests[1] is how many
        // polls in a row it has not changed. Starting requests[0] at -1 keeps the first poll from
        // counting as quiet. With counts 5, 5, 5, 5 the streak runs 0, 1, 2, 3, and the wait ends
        // at 3 once the tracker's store exists.
        final int[] requests = {-1, 0};
        StandIn.await("the engine at rest", () -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(300);
            int now = StandIn.requests().size();
            requests[1] = now == requests[0] ? requests[1] + 1 : 0;
            requests[0] = now;
            return requests[1] >= 3 && store.get(tracker) != null;
        });

        // The wrapper delegates both calls to the existing file store, so events still go to disk
        // and to the server.
        final EventStore files = (EventStore) store.get(tracker);
        // The first flush, after its upload, tracks a click from inside the flush. The late flag
        // limits this to one click, so later flushes only delegate.
        store.set(tracker, new EventStore() {
            private boolean late = true;

            public void add(String event) throws Exception {
                files.add(event);
            }

            public void flush() throws Exception {
                files.flush();
                if (late) {
                    late = false;
                    tracker.trackAd(EventType.CLICK, new JSONObject().put("item_id", 7));
                }
            }
        });
        // This event starts the flush during which the click is stored.
        manager.trackEvent("search", new JSONObject().put("query", "shoes"));
        // Nothing is tracked after the click, so it can reach the server only through a flush the
        // tracker starts on its own.
        StandIn.await("the late click", () -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return find(StandIn.uploadedEvents(), "click") != null;
        });
        assertEquals("shoes", find(StandIn.uploadedEvents(), "search").getJSONObject("data").getString("query"));
    }
}
