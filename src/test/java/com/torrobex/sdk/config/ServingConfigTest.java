/*
 * Parses one serving-config JSON through AdResponse.fromJson and checks every section it reads:
 * the prefetch switch, cache limits and quotas, the profile filter's window and slots, guard
 * times, campaign settings and the placement-hierarchy URL. It also checks what each getter gives
 * for a key the JSON lacks: the default quota, a guard time of 0, an unused count of 0, or null
 * for a missing slot, campaign or tracker section.
 */
package com.torrobex.sdk.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServingConfigTest {

    @Test
    public void servingConfigGivesSlotsQuotasGuardTimesAndCampaigns() throws Exception {
        // The JSON uses single quotes, which org.json's lenient parser accepts; "cache" sets only
        // disk_limit and there is no "tracker" member.
        AdResponse response = AdResponse.fromJson(new JSONObject("{'prefetch':false,"
                + "'cache':{'disk_limit':1000},"
                + "'cache_quota':{'default':60000,'news':1000},"
                + "'profile_filter':{'window':3600000,'slots':{'news':[{'max':2,'used':1},{'max':1}]}},"
                + "'guard_times':{'placements':{'feed':5000},'groups':{'news':9000}},"
                + "'campaigns':{'g1':{'dismiss_time':3000,'hide_types':['VIDEO']}},"
                + "'placement_hierarchy':{'url':'http://h/ph','updated_time':5}}"));

        assertFalse(response.isPrefetchEnabled());
        assertEquals(1000, response.getCacheDiskLimit());
        // No memory limit is given, so the getter returns its fallback of 300 * 1024 * 1024 =
        // 314572800 bytes.
        assertEquals(300L * 1024 * 1024, response.getCacheMemoryLimit());

        assertEquals(1000, response.getCacheQuota().getQuota("news"));
        // "sports" has no quota entry, so it gets the "default" value of 60000.
        assertEquals(60000, response.getCacheQuota().getQuota("sports"));

        ProfileFilter filter = response.getProfileFilter();
        assertEquals(3600000, filter.getWindowMs());
        assertEquals(2, filter.forPlacement("news").getSlot(0).getMax());
        assertEquals(1, filter.forPlacement("news").getSlot(0).getUsed());
        // The second slot has no "used" member, which reads as 0.
        assertEquals(0, filter.forPlacement("news").getSlot(1).getUsed());
        // Asking for index 2 of a two-slot list gives null rather than an exception.
        assertNull(filter.forPlacement("news").getSlot(2));
        assertNull(filter.forPlacement("sports").getSlot(0));

        assertEquals(5000, response.getPlacementGuardTime("feed"));
        // A placement missing from guard_times gets 0.
        assertEquals(0, response.getPlacementGuardTime("feed2"));
        assertEquals(9000, response.getGroupGuardTime("news"));

        assertEquals(3000, response.getCampaignSettings("g1").getDismissTime());
        assertArrayEquals(new String[] {"VIDEO"}, response.getCampaignSettings("g1").getHideTypes());
        assertNull(response.getCampaignSettings("g2"));

        assertEquals("http://h/ph", response.getPlacementHierarchyConfig().getUrl());
        // The JSON has no "tracker" member, so the settings are null.
        assertNull(response.getTrackerSettings());
    }
}
