/*
 * Turns one ad entry of the ad list's JSON into a typed profile: its scalar fields, its assets
 * keyed by ADProfile.AssetType, its effect settings as EngageInfo, and its trigger responses keyed
 * by element and event. parse is the only way to build one, and it returns null rather than a
 * half-filled profile. The checks isValid, isValid(now), isActiveAt, fitsVersion, isForApp and
 * exceedsQuota then let callers filter profiles for serving. Only state and timestamp change after
 * parsing. A Parcel carries the source JSON plus those two values, and reading it parses the JSON
 * again.
 */
package com.torrobex.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrobex.sdk.config.SdkSettings;
import com.torrobex.sdk.event.EventType;
import com.torrobex.sdk.triggerresponse.TriggerResponse;
import com.torrobex.sdk.triggerresponse.TriggerResponseFactory;
import com.torrobex.sdk.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One ad of the ad list: what it shows, where and when it may run, its effect settings and the
 * responses to its events. The raw JSON is kept, so a profile travels in a Parcel as that JSON plus
 * its local state.
 */
public class ADProfile implements Parcelable {

    public enum ProfileType {
        CPM,
        CPD,
        CPH
    }

    public enum ProfileState {
        NEW,
        READY,
        MARK_DELETED
    }

    /**
     * The lower-cased name is the key in the profile's "effect_setting" object.
     */
    public enum ProfileFlag {
        DISMISS_TIME,
        DISPLAY_TIME,
        TRANSITION_TIME,
        PRESENTATION_TIME1,
        PRESENTATION_TIME2,
        PRESENTATION_TIME3,
        ENGAGE_AREA
    }

    public enum Format {
        SPLASH_IMAGE,
        SPLASH_IMAGE_GENERAL,
        SPLASH_ANIMATION,
        SPLASH_ANIMATION_GENERAL,
        SPLASH_VIDEO_STICKER,
        SPLASH_VIDEO_ENDCARD,
        SPLASH_VIDEO_SYNCHCARD,
        SPLASH_VIDEO_APPCARD,
        SPLASH_WEBVIEW,
        SPLASH_VIDEO_CUSTOMCARD,
        SPLASH_VIDEO_GENERAL,
        SPLASH2_IMAGE_GENERAL_P,
        SPLASH2_IMAGE_GENERAL_L,
        SPLASH2_VIDEO_GENERAL_P,
        SPLASH2_VIDEO_GENERAL_L,
        SPLASH2_IMAGE_APPINSTALL_P,
        SPLASH2_IMAGE_APPINSTALL_L,
        SPLASH2_VIDEO_APPINSTALL_L,
        SPLASH2_VIDEO_ROTATE,
        CARD_IMAGE_GENERAL,
        CARD_IMAGE_BRANDCARD,
        CARD_IMAGE_APPCARD,
        CARD_ANIMATION_GENERAL,
        CARD_ANIMATION_CUSTOMCARD,
        CARD_ANIMATION_BRANDCARD,
        CARD_ANIMATION_APPCARD,
        CARD_ANIMATION_VBRANDCARD,
        CARD_VIDEO_GENERAL,
        CARD_VIDEO_PULLDOWN,
        CARD_VIDEO_APPCARD,
        CARD_VIDEO_BRANDCARD,
        CARD_VIDEO_SYNCHCARD,
        CARD_VIDEO_CUSTOMCARD,
        BANNER_IMAGE,
        BANNER_ANIMATION,
        BANNER_VIDEO_SYNCHCARD;

        /**
         * Goes by the constant's name, so SPLASH_VIDEO_STICKER, CARD_VIDEO_PULLDOWN and
         * BANNER_VIDEO_SYNCHCARD count as video, while SPLASH_WEBVIEW does not; null gives false.
         */
        public static boolean isVideo(Format format) {
            return format != null && format.name().contains("_VIDEO_");
        }

        /**
         * The prefix matches both the SPLASH_ and the SPLASH2_ families.
         */
        public static boolean isSplash(Format format) {
            return format != null && format.name().startsWith("SPLASH");
        }

        public static boolean isSticker(Format format) {
            return format == SPLASH_VIDEO_STICKER;
        }
    }

    /**
     * Key of an asset in the profile's content.
     */
    public enum AssetType {
        IMAGE1,
        IMAGE2,
        IMAGE3,
        VIDEO,
        COVER,
        CUSTOMCARD,
        ICON,
        ICON2,
        ICON3,
        ICON4,
        APP_NAME,
        APP_DESCRIPTION,
        INFO,
        ENDCARD1,
        ENDCARD2,
        ENDCARD3,
        TITLE2,
        TITLE3,
        TITLE4,
        DESC2,
        DESC3,
        DESC4,
        MAIN_IMAGE,
        TAG
    }

    /**
     * Image and video assets are files in the asset cache, named by getFileName().
     */
    public static class Asset {
        /**
         * Inside Asset and its subclasses this nested enum hides the outer key enum; it is the
         * kind of asset, not its key in the content.
         */
        public enum AssetType {
            IMAGE,
            VIDEO,
            TEXT
        }

        private AssetType type = null;
        private String url = null;
        private String fileName = null;
        private String checksum = null;
        private long fileSize = 0;
        private int width = 0;
        private int height = 0;

        /**
         * A missing "type" or an unknown name throws, and ADProfile.parse then drops the whole
         * profile. IMAGE builds an EndCardInfo, VIDEO a VideoAsset whose duration defaults to 0,
         * and TEXT, the only other value, an HtmlContent whose text defaults to "". The shared
         * fields are filled afterwards because each subclass constructor sets only its own field.
         */
        static Asset parse(JSONObject input) throws Exception {
            Asset asset = null;
            AssetType type = AssetType.valueOf(input.getString("type").toUpperCase(Locale.US));
            switch (type) {
                case IMAGE:
                    asset = new EndCardInfo();
                    break;
                case VIDEO:
                    asset = new VideoAsset(input.optInt("duration", 0));
                    break;
                default:
                    asset = new HtmlContent(input.optString("text", ""));
                    break;
            }
            asset.type = type;
            // Absent keys stay null, which makes any image or video asset fail isValid.
            asset.url = input.optString("url", null);
            asset.fileName = input.optString("file", null);
            asset.checksum = input.optString("checksum", null);
            asset.fileSize = input.optLong("size", 0);
            asset.width = input.optInt("width", 0);
            asset.height = input.optInt("height", 0);
            return asset;
        }

        /**
         * A file asset needs a URL, a file name and a size, or it can never be downloaded.
         */
        boolean isValid() {
            // For example, an image with a url and a file but no "size" (so 0) is invalid, while a
            // text asset passes even with no url.
            return type == AssetType.TEXT || (url != null && fileName != null && fileSize > 0);
        }

        public AssetType getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        public String getFileName() {
            return fileName;
        }

        public String getChecksum() {
            return checksum;
        }

        public long getFileSize() {
            return fileSize;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    public static class EndCardInfo extends Asset {
    }

    public static class VideoAsset extends Asset {
        private int duration = 0;

        VideoAsset(int duration) {
            this.duration = duration;
        }

        /**
         * In milliseconds.
         */
        public int getDuration() {
            return duration;
        }
    }

    public static class HtmlContent extends Asset {
        private String text = null;

        HtmlContent(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    public static class AdContent {
        /**
         * If two JSON keys upper-case to the same AssetType, the later asset replaces the earlier
         * one, and the key keeps its first position.
         */
        private Map<ADProfile.AssetType, Asset> assets = new LinkedHashMap<ADProfile.AssetType, Asset>();

        /**
         * Keys in the order of the JSON object.
         */
        public Set<ADProfile.AssetType> getAssetTypes() {
            return assets.keySet();
        }

        public Asset getAsset(ADProfile.AssetType key) {
            return assets.get(key);
        }
    }

    /**
     * The profile's "effect_setting": flag values and the engage area.
     */
    public static class EngageInfo {
        /**
         * Bounds in pixels of a 720 px wide layout.
         */
        public static class EngageArea {
            private int left = 0;
            private int top = 0;
            private int width = 0;
            private int height = 0;

            public int getLeft() {
                return left;
            }

            public int getTop() {
                return top;
            }

            public int getWidth() {
                return width;
            }

            public int getHeight() {
                return height;
            }
        }

        private JSONObject settings = null;
        private EngageArea engageArea = null;

        EngageInfo(JSONObject settings) {
            // A null settings object becomes empty, so hasFlag gives false and getFlagValue gives
            // 0 with no null checks.
            this.settings = settings != null ? settings : new JSONObject();
            // An engage area exists only when "engage_area" is a JSON object; missing bounds
            // inside it read as 0, and otherwise getEngageArea returns null.
            JSONObject area = this.settings.optJSONObject(key(ProfileFlag.ENGAGE_AREA));
            if (area != null) {
                engageArea = new EngageArea();
                engageArea.left = area.optInt("left", 0);
                engageArea.top = area.optInt("top", 0);
                engageArea.width = area.optInt("width", 0);
                engageArea.height = area.optInt("height", 0);
            }
        }

        private static String key(ProfileFlag flag) {
            // For example, PRESENTATION_TIME1 becomes "presentation_time1".
            return flag.toString().toLowerCase(Locale.US);
        }

        public boolean hasFlag(ProfileFlag flag) {
            return settings.has(key(flag));
        }

        /**
         * 0 for a flag that is not set.
         */
        public double getFlagValue(ProfileFlag flag) {
            // A value that cannot be read as a number also yields 0, so a 0 result does not prove
            // the flag is absent; use hasFlag for that.
            return settings.optDouble(key(flag), 0);
        }

        public EngageArea getEngageArea() {
            return engageArea;
        }
    }

    /**
     * Responses by element ("*" for any) and event.
     */
    public static class Triggers {
        /**
         * The outer key is an element name from the "triggers" object, and the inner map holds
         * that element's responses by event.
         */
        private Map<String, Map<EventType, TriggerResponse>> responses =
                new HashMap<String, Map<EventType, TriggerResponse>>();

        /**
         * The response set for the element, else the one set for "*". An event with none gets a
         * common response, which only releases the host, so the event is still tracked.
         */
        public TriggerResponse getResponse(String evt, EventType event) {
            // The fallback to "*" also happens when the element exists but lacks this event. For
            // example, if "button" has only a CLICK response, an IMPRESSION on "button" uses the
            // "*" IMPRESSION response. A new common response is built on each miss; nothing is
            // cached.
            TriggerResponse response = find(evt, event);
            if (response == null) {
                response = find("*", event);
            }
            if (response == null) {
                response = TriggerResponseFactory.createCommon(SdkSettings.isDevelop, event, false);
            }
            return response;
        }

        private TriggerResponse find(String evt, EventType event) {
            Map<EventType, TriggerResponse> byEvent = responses.get(evt);
            return byEvent == null ? null : byEvent.get(event);
        }
    }

    private JSONObject json = null;
    private int id = 0;
    private ProfileType profileType = null;
    private Format format = null;
    private String appId = null;
    private String[] groupIds = null;
    private String[] groupNames = null;
    private int priority = 0;
    private int sequence = 0;
    private long startTime = 0;
    /**
     * Defaults to Long.MAX_VALUE, so a profile without "end_time" never ends in isValid(now).
     */
    private long endTime = Long.MAX_VALUE;
    /**
     * Null means the profile has no hour limit; otherwise index h tells whether hour h is allowed.
     */
    private boolean[] hours = null;
    private int minVersion = 0;
    private int maxVersion = 0;
    private int width = 0;
    private int height = 0;
    private boolean dismissed = false;
    private AdContent content = null;
    private EngageInfo engageInfo = null;
    private Triggers triggers = null;
    /**
     * Starts as NEW; only setState and a Parcel read change it.
     */
    private ProfileState state = ProfileState.NEW;
    private long timestamp = 0;

    /**
     * Returns null when a required key is missing or a value cannot be read; an item that parses
     * can still fail isValid().
     */
    public static ADProfile parse(JSONObject input) {
        ADProfile profile = null;

        try {
            profile = new ADProfile();
            profile.json = input;
            profile.id = input.getInt("id");
            // "type" is optional and defaults to CPM, but an unknown value throws and the whole
            // profile is dropped.
            profile.profileType = ProfileType.valueOf(input.optString("type", "CPM").toUpperCase(Locale.US));
            // "format" is required, and an unknown format also drops the profile.
            profile.format = Format.valueOf(input.getString("format").toUpperCase(Locale.US));
            profile.appId = input.optString("app_id", null);
            // Missing arrays become empty arrays, never null, so isValid can read groupIds.length;
            // a profile with no group ids parses but fails isValid.
            profile.groupIds = toStrings(input.optJSONArray("group_ids"));
            profile.groupNames = toStrings(input.optJSONArray("group_names"));
            profile.priority = input.optInt("priority", 0);
            profile.sequence = input.optInt("sequence", 0);
            profile.startTime = input.optLong("start_time", 0);
            profile.endTime = input.optLong("end_time", Long.MAX_VALUE);
            JSONArray hourArray = input.optJSONArray("hours");
            if (hourArray != null) {
                // For example, "hours": [8, 9] allows only hours 8 and 9, and an empty array
                // allows no hour at all. An entry outside 0..23 throws an index error, which the
                // catch turns into a null profile.
                profile.hours = new boolean[24];
                for (int i = 0; i < hourArray.length(); ++i) {
                    profile.hours[hourArray.getInt(i)] = true;
                }
            }
            profile.minVersion = input.optInt("min_version", 0);
            profile.maxVersion = input.optInt("max_version", 0);
            profile.width = input.optInt("width", 0);
            profile.height = input.optInt("height", 0);
            profile.dismissed = input.optBoolean("dismissed", false);

            profile.content = new AdContent();
            // "assets" is required; without it the profile is dropped.
            JSONObject assets = input.getJSONObject("assets");
            Iterator<String> keys = assets.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each key is upper-cased to an ADProfile.AssetType. An unknown key or an
                // unparsable asset drops the whole profile, not just that asset.
                profile.content.assets.put(AssetType.valueOf(key.toUpperCase(Locale.US)),
                        Asset.parse(assets.getJSONObject(key)));
            }

            profile.engageInfo = new EngageInfo(input.optJSONObject("effect_setting"));

            profile.triggers = new Triggers();
            JSONObject triggers = input.optJSONObject("triggers");
            if (triggers != null) {
                Iterator<String> evts = triggers.keys();
                while (evts.hasNext()) {
                    String evt = evts.next();
                    // Each element's value must itself be an object keyed by event name, or the
                    // profile is dropped.
                    JSONObject events = triggers.getJSONObject(evt);
                    Map<EventType, TriggerResponse> byEvent = new HashMap<EventType, TriggerResponse>();
                    Iterator<String> names = events.keys();
                    while (names.hasNext()) {
                        String name = names.next();
                        // an unknown action gives no response, so the common one applies
                        TriggerResponse response =
                                TriggerResponseFactory.create(SdkSettings.isDevelop, events.getJSONObject(name));
                        if (response != null) {
                            byEvent.put(EventType.parse(name), response);
                        }
                    }
                    // An element whose responses were all skipped still gets an empty map, so its
                    // lookups fall through to "*".
                    profile.triggers.responses.put(evt, byEvent);
                }
            }
        } catch (Exception ex) {
            // Failures are logged only in develop builds; callers see just the null.
            if (SdkSettings.isDevelop) {
                Logger.error(ex);
            }
            profile = null;
        }
        return profile;
    }

    private static String[] toStrings(JSONArray array) throws Exception {
        if (array == null) {
            return new String[0];
        }
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = array.getString(i);
        }
        return result;
    }

    private ADProfile() {
    }

    /**
     * A profile can be served when it has an id, serves an ad group, has assets that can all be
     * fetched, and a video format comes with its VIDEO asset.
     */
    public boolean isValid() {
        // Every profile from parse has non-null groupIds and content, so these reads cannot hit
        // null.
        if (id <= 0 || groupIds.length == 0 || content.assets.isEmpty()) {
            return false;
        }
        for (Asset asset : content.assets.values()) {
            if (!asset.isValid()) {
                return false;
            }
        }
        // For example, CARD_VIDEO_GENERAL without a VIDEO asset is invalid, while
        // CARD_IMAGE_GENERAL needs none.
        return !Format.isVideo(format) || hasAsset(AssetType.VIDEO);
    }

    /**
     * Valid, not deleted or dismissed, and running at the given time.
     */
    public boolean isValid(long now) {
        // The start is inclusive and the end exclusive. With start 1000 and end 2000, now 1000
        // passes and now 2000 fails.
        return isValid() && state != ProfileState.MARK_DELETED && !dismissed
                && startTime <= now && now < endTime;
    }

    public JSONObject getJson() {
        return json;
    }

    public int getId() {
        return id;
    }

    public ProfileType getProfileType() {
        return profileType;
    }

    public Format getFormat() {
        return format;
    }

    public ProfileState getState() {
        return state;
    }

    public void setState(ProfileState state) {
        this.state = state;
    }

    /**
     * When the profile was last handed to a request.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public AdContent getContent() {
        return content;
    }

    public Asset getAsset(AssetType key) {
        return content.getAsset(key);
    }

    public boolean hasAsset(AssetType key) {
        return content.getAsset(key) != null;
    }

    public EngageInfo getEngageInfo() {
        return engageInfo;
    }

    public boolean hasFlag(ProfileFlag flag) {
        return engageInfo.hasFlag(flag);
    }

    public double getFlagValue(ProfileFlag flag) {
        return engageInfo.getFlagValue(flag);
    }

    public Triggers getTriggers() {
        return triggers;
    }

    public String[] getAdGroupIds() {
        return groupIds;
    }

    /**
     * Names of the ad groups the profile serves; prefetch keys its work by group name.
     */
    public String[] getPlacementIds() {
        return groupNames;
    }

    /**
     * A profile without an app id serves every app.
     */
    public boolean isForApp(String appId) {
        // An empty app id counts as none and serves every app.
        return this.appId == null || this.appId.length() == 0 || this.appId.equals(appId);
    }

    public int getPriority() {
        return priority;
    }

    public int getSequence() {
        return sequence;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    /**
     * A profile without "hours" runs all day.
     */
    public boolean isActiveAt(int hour) {
        // When hours is set, any hour outside 0..23 gives false instead of an index error.
        return hours == null || (hour >= 0 && hour < 24 && hours[hour]);
    }

    /**
     * True when the profile starts more than quota ms after now; a quota of 0 or less sets no
     * limit.
     */
    public boolean exceedsQuota(long now, long quota) {
        // For example, start 10000, now 4000 and quota 5000 give 6000 > 5000, so true. A profile
        // that has already started has a negative gap and gives false.
        return quota > 0 && startTime - now > quota;
    }

    /**
     * A bound of 0 is open.
     */
    public boolean fitsVersion(int version) {
        // For example, min 3 and max 0 accept version 10 but reject version 2.
        return (minVersion == 0 || version >= minVersion) && (maxVersion == 0 || version <= maxVersion);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel reads in this same order (string, int, long), so the two must change
        // together.
        out.writeString(json.toString());
        // Stored as an ordinal, so reading relies on ProfileState keeping its constant order.
        out.writeInt(state.ordinal());
        out.writeLong(timestamp);
    }

    public static final Parcelable.Creator<ADProfile> CREATOR = new Parcelable.Creator<ADProfile>() {
        @Override
        public ADProfile createFromParcel(Parcel in) {
            ADProfile profile = null;
            try {
                // parse itself returns null on bad content; the catch covers text that is not
                // JSON. State and timestamp are still read afterwards, so the Parcel position
                // stays aligned even when the profile comes back null.
                profile = parse(new JSONObject(in.readString()));
            } catch (Exception ex) {
                Logger.error(ex);
            }
            int state = in.readInt();
            long timestamp = in.readLong();
            if (profile != null) {
                profile.state = ProfileState.values()[state];
                profile.timestamp = timestamp;
            }
            return profile;
        }

        @Override
        public ADProfile[] newArray(int size) {
            return new ADProfile[size];
        }
    };
}
