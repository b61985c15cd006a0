/*
 * Builds an AdSource by hand from the stubs/data files. It rewrites the served ad list so that one
 * campaign is running, one ended a minute ago and one starts two days out. It then runs a single
 * scheduled prefetch on a controller wired to that source. Only the running campaign's creative
 * may be requested.
 */
package com.torrobex.sdk.prefetch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.torrobex.sdk.StandIn;
import com.torrobex.sdk.layout.AdSource;
import com.torrobex.sdk.model.ADProfile.ProfileState;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefetchSchedulerTest {

    /**
     * Loads a JSON file under stubs/data and replaces every {{server}} placeholder with the
     * sdk.server system property, so the URLs in the data point at the test server. The property
     * must be set, because String.replace throws on a null replacement.
     */
    private static JSONObject read(String path) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data", path)), StandardCharsets.UTF_8)
                .replace("{{server}}", System.getProperty("sdk.server")));
    }

    @Test
    public void prefetchesRunningCampaignsButNotEndedOrLaterOnes() throws Exception {
        Application app = StandIn.freshSdk();
        final AdSource source = new AdSource(app);
        source.setAdResponse(read("cdn/adcfg"));
        source.setAdGroupSet(read("ph.json"));
        JSONArray served = read("adlist/phone/north/35").getJSONArray("items");
        long now = System.currentTimeMillis();
        // running since long ago, ended a minute ago, starting after the one-day window
        JSONArray items = new JSONArray()
                .put(served.getJSONObject(0))
                .put(served.getJSONObject(2).put("end_time", now - 60000))
                .put(served.getJSONObject(3).put("start_time", now + 2 * 86400000L));
        // The count of 3 matches the three items in the rewritten list.
        source.setAdList(new JSONObject().put("count", 3).put("items", items));

        SdkController controller = new SdkController(app, new EventDispatcher(), source);
        controller.getDownloadStrategy().setNetworkFlags(2);
        controller.getPrefetcher().schedulePrefetch();

        StandIn.await("the running campaign", () -> source.getProfile(101).getState() == ProfileState.READY);
        // After 101 is ready, waits a little longer so that a download of 103 or 104 started
        // alongside it would already show in the request log.
        Thread.sleep(300);
        assertTrue(StandIn.requested("/creatives/i101.png"));
        assertFalse(StandIn.requested("/creatives/i103.png"));
        assertFalse(StandIn.requested("/creatives/i104.png"));
    }
}
