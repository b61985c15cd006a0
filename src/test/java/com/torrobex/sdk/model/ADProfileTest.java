/*
 * Checks ADProfile parsing and its rules: validity from assets, groups, format and time window;
 * the serving filters of hours, start-time quota, version range and app id; trigger lookup with
 * its fallbacks; and parceling. Each case starts from profile(id), an image profile with one
 * IMAGE1 asset, one APP_NAME text asset and one group, and changes a single key. FakeHost records
 * whether a trigger response released it.
 */
package com.torrobex.sdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.torrobex.sdk.event.EventType;
import com.torrobex.sdk.triggerresponse.CommonTriggerHandler;
import com.torrobex.sdk.triggerresponse.RedirectHandler;
import com.torrobex.sdk.triggerresponse.TriggerHost;
import com.torrobex.sdk.triggerresponse.TriggerResponse;

import java.io.File;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ADProfileTest {

    /** A valid image profile; callers change one key to break a rule. */
    static JSONObject profile(int id) throws Exception {
        // The JSON uses single quotes, which org.json accepts. The image's file name carries the
        // id, for example i7.jpg for profile 7.
        return new JSONObject("{'id':" + id + ",'format':'CARD_IMAGE_GENERAL','group_ids':['g1'],"
                + "'group_names':['news'],'assets':{"
                + "'IMAGE1':{'type':'image','url':'http://h/i.jpg','file':'i" + id + ".jpg','size':4},"
                + "'APP_NAME':{'type':'text','text':'Demo'}},'effect_setting':{}}");
    }

    @Test
    public void validityFollowsAssetsGroupsFormatAndRunningTime() throws Exception {
        assertTrue(ADProfile.parse(profile(1)).isValid());

        JSONObject noUrl = profile(1);
        noUrl.getJSONObject("assets").getJSONObject("IMAGE1").remove("url");
        // Without its URL the profile still parses but is not valid.
        assertFalse(ADProfile.parse(noUrl).isValid());

        JSONObject noGroup = profile(1).put("group_ids", new org.json.JSONArray());
        assertFalse(ADProfile.parse(noGroup).isValid());

        JSONObject videoWithoutVideo = profile(1).put("format", "CARD_VIDEO_GENERAL");
        assertFalse(ADProfile.parse(videoWithoutVideo).isValid());

        // An unknown format does not parse at all: parse returns null rather than an invalid
        // profile.
        assertNull(ADProfile.parse(profile(1).put("format", "NO_SUCH_FORMAT")));

        ADProfile timed = ADProfile.parse(profile(1).put("start_time", 100).put("end_time", 200));
        // The window is half-open: 99 is before it, start 100 is inside it, and end 200 is already
        // outside.
        assertFalse(timed.isValid(99));
        assertTrue(timed.isValid(100));
        assertFalse(timed.isValid(200));
        // MARK_DELETED overrides the window: 150 is inside it, yet the profile is not valid.
        timed.setState(ADProfile.ProfileState.MARK_DELETED);
        assertFalse(timed.isValid(150));
        // A dismissed profile is not valid even with no time window set.
        assertFalse(ADProfile.parse(profile(1).put("dismissed", true)).isValid(0));
    }

    @Test
    public void servingRulesOfTheSelectionFilter() throws Exception {
        // The hours 8 and 9 limit the hour of day, versions 10010000 to 10019999 bound the app
        // version, and app_id ties the profile to one app.
        ADProfile p = ADProfile.parse(profile(1).put("hours", new org.json.JSONArray("[8,9]"))
                .put("start_time", 10000).put("min_version", 10010000).put("max_version", 10019999)
                .put("app_id", "demo"));
        assertTrue(p.isActiveAt(9));
        assertFalse(p.isActiveAt(10));
        // With no hours key the profile is active at any hour, here 23.
        assertTrue(ADProfile.parse(profile(2)).isActiveAt(23));

        // the quota is how far ahead of now a profile may start
        assertFalse(p.exceedsQuota(5000, 5000));
        // With start_time 10000, 5000 plus 5000 reaches the start and is not exceeded, while 4999
        // plus 5000 falls one short and is. The zero case is not exceeded although 0 + 0 falls
        // short, so zero is handled separately.
        assertTrue(p.exceedsQuota(4999, 5000));
        assertFalse(p.exceedsQuota(0, 0));

        // 10010030 lies inside the range; 10020000 lies past the maximum of 10019999.
        assertTrue(p.fitsVersion(10010030));
        assertFalse(p.fitsVersion(10020000));
        assertTrue(p.isForApp("demo"));
        assertFalse(p.isForApp("other"));
        // Without app_id a profile fits any app.
        assertTrue(ADProfile.parse(profile(2)).isForApp("other"));
    }

    @Test
    public void triggersFallBackToAnyElementThenToACommonResponse() throws Exception {
        // Triggers map an element name, with "*" for any element, to event types and their
        // responses.
        JSONObject json = profile(1).put("triggers", new JSONObject(
                "{'*':{'click':{'action':'redirect','value':'http://h/c'}},"
                + "'logo':{'impression':{'action':'tracking'}}}"));
        ADProfile.Triggers triggers = ADProfile.parse(json).getTriggers();

        // "logo" has no click entry, so the lookup falls back to the "*" click, a redirect.
        assertTrue(triggers.getResponse("logo", EventType.CLICK) instanceof RedirectHandler);
        // No entry covers mute, so a common response comes back, and it is not repeatable.
        TriggerResponse common = triggers.getResponse("*", EventType.MUTE);
        assertTrue(common instanceof CommonTriggerHandler);
        assertFalse(common.isRepeatable());

        // a tracking response without URLs still releases its host
        FakeHost host = new FakeHost();
        triggers.getResponse("logo", EventType.IMPRESSION).execute(host);
        assertTrue(host.released);
    }

    @Test
    public void parcelKeepsTheProfileAndItsState() throws Exception {
        // dismiss_time and engage_area in effect_setting become the flag and engage info checked
        // on the copy.
        JSONObject json = profile(7).put("effect_setting",
                new JSONObject("{'dismiss_time':5000,'engage_area':{'left':10,'top':20,'width':30,'height':40}}"));
        ADProfile p = ADProfile.parse(json);
        p.setState(ADProfile.ProfileState.READY);

        Parcel parcel = Parcel.obtain();
        // The profile is written, the parcel is rewound to 0, and it is read back, so the copy
        // comes only from the parcel's bytes.
        parcel.writeParcelable(p, 0);
        parcel.setDataPosition(0);
        ADProfile copy = parcel.readParcelable(ADProfile.class.getClassLoader());

        assertEquals(7, copy.getId());
        assertEquals(ADProfile.ProfileState.READY, copy.getState());
        // The flag reads back as the double 5000.0; DISPLAY_TIME was never set and stays absent.
        assertEquals(5000.0, copy.getFlagValue(ADProfile.ProfileFlag.DISMISS_TIME), 0);
        assertFalse(copy.hasFlag(ADProfile.ProfileFlag.DISPLAY_TIME));
        assertEquals(20, copy.getEngageInfo().getEngageArea().getTop());
        assertEquals(ADProfile.Asset.AssetType.TEXT, copy.getAsset(ADProfile.AssetType.APP_NAME).getType());
    }

    /**
     * TriggerHost that only records release(); the other methods return fixed values or null.
     */
    static class FakeHost implements TriggerHost {
        boolean released = false;
        public Object getSource() { return this; }
        public Context getContext() { return null; }
        public File getTrackingDir() { return null; }
        public String getPrefix() { return "t_"; }
        public ExecutorService getExecutor() { return null; }
        public boolean isEnabled() { return false; }
        public void release() { released = true; }
    }
}
