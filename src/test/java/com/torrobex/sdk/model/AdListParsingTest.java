/*
 * Checks AdProfileList and AdGroupSet parsing. It covers how the list's count limits its items,
 * which items are dropped, and how groups get their type and are found by name or by placement.
 * Both parsers return null when the input breaks a rule for the whole list.
 */
package com.torrobex.sdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdListParsingTest {

    /**
     * Builds an ad list with the given count, a server_time of 42 and the items in their given
     * order.
     */
    private static JSONObject list(int count, JSONObject... items) throws Exception {
        return new JSONObject().put("count", count).put("server_time", 42).put("items", new JSONArray(java.util.Arrays.asList(items)));
    }

    @Test
    public void adListFollowsCountAndDropsBadItems() throws Exception {
        JSONObject invalid = ADProfileTest.profile(3);
        // Profile 3 gets a zero image size and profile 4 loses its assets; both are dropped below.
        invalid.getJSONObject("assets").getJSONObject("IMAGE1").put("size", 0);
        JSONObject unreadable = ADProfileTest.profile(4);
        unreadable.remove("assets");

        AdProfileList parsed = AdProfileList.parse(list(4, ADProfileTest.profile(1), invalid, unreadable,
                ADProfileTest.profile(2), ADProfileTest.profile(5)));
        assertEquals(4, parsed.getCount());
        assertEquals(42, parsed.getServerTime());
        // the fifth item lies past "count"
        assertEquals(2, parsed.getProfiles().size());
        assertEquals(2, parsed.getProfiles().get(1).getId());

        // A count of 3 with only two items rejects the whole list.
        assertNull(AdProfileList.parse(list(3, ADProfileTest.profile(1), ADProfileTest.profile(2))));
    }

    @Test
    public void groupSetDerivesGroupTypesAndIndexesPlacements() throws Exception {
        // "broken" has no placements and is left out, which leaves two groups. "news" takes STREAM
        // from its type, while "pager" takes FLIP from group_type over its card type and has no
        // id.
        AdGroupSet set = AdGroupSet.parse(new JSONObject("{'updated_time':7,'groups':["
                + "{'id':'g1','name':'news','type':'stream','placements':['feed','feed2']},"
                + "{'name':'pager','type':'card','group_type':'flip','placements':['flip']},"
                + "{'name':'broken','type':'banner'}]}"));

        assertEquals(7, set.getUpdatedTime());
        assertEquals(2, set.getGroups().size());
        // Every placement of a group is indexed, so feed2 finds news just as feed would.
        AdGroup news = set.findGroupByPlacement("feed2");
        assertEquals("g1", news.getId());
        assertEquals(GroupType.STREAM, news.getGroupType());
        assertEquals(GroupType.FLIP, set.findGroupByName("pager").getGroupType());
        assertNull(set.findGroupByName("pager").getId());
        assertNull(set.findGroupByPlacement("nowhere"));

        // A set with no groups parses to null.
        assertNull(AdGroupSet.parse(new JSONObject("{'groups':[]}")));
    }
}
