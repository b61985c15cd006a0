package com.torrobex.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torrobex.sdk.cache.StreamViewPool;
import com.torrobex.sdk.config.AdResponse;
import com.torrobex.sdk.layout.AdSource;
import com.torrobex.sdk.listener.AdLoadCallback;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdGroup;
import com.torrobex.sdk.model.GroupType;
import com.torrobex.sdk.prefetch.AdManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The core's static API: what the shell's SdkManager reaches once the core is loaded, and what
 * the activities, the splash and StreamHelper call. Every call goes to AdManager and what it owns.
 * A stream tag names a placement of the placement hierarchy; the serving config's "streams" give
 * its frequency and range.
 */
public class I2WAPI {
    private static final String SPLASH_VIEW_TIME = "splash_view_time";
    private static final long SPLASH_GUARD_TIME = 5 * 60 * 1000;

    private static AdManager core(Context context) {
        return AdManager.getInstance(context);
    }

    private static StreamViewPool pool(Context context) {
        return core(context).getStreamViewPool();
    }

    /***************************************************************
     * Start and lifecycle
     ***************************************************************/

    public static void init(Context context) {
        core(context);
    }

    /**
     * In test mode the ad list of the TEST category is fetched.
     */
    public static void init(Context context, boolean testMode) {
        core(context).setTestMode(testMode);
    }

    public static void onActivityResume(Context context) {
        core(context).onActivityResume();
    }

    public static void onActivityPause(Context context) {
        core(context).onActivityPause();
    }

    /**
     * The tags, joined by commas, are the ad list's category from the next fetch on; none gives
     * the geographic one back.
     */
    public static void setAudienceTargetingTags(Context context, List<String> tags) {
        core(context).setCustomCategory(tags == null || tags.isEmpty() ? null : TextUtils.join(",", tags));
    }

    public static void triggerBackgroundFetch(Context context) {
        core(context).handleSchedule();
    }

    public static void setADEventListener(Context context, ADEventListener listener) {
        core(context).setEventListener(listener);
    }

    public static boolean isAdServing(Context context) {
        return core(context).isAdEnabled();
    }

    public static void trackEvent(Context context, String name, JSONObject data) {
        core(context).trackEvent(name, data);
    }

    /***************************************************************
     * Splash
     ***************************************************************/

    /**
     * The READY offers of every splash ad group, in a pager; none inside the splash guard time.
     */
    public static SplashAD requestHybridSplashAD(Context context, boolean slsMode, boolean forceToRequestNew) {
        return setUp(new SplashAD(context, ActivityType.HYBRID), context, null);
    }

    /**
     * The placement's READY profile, shown alone; none inside the splash guard time.
     */
    public static SplashAD requesSingleOfferAD(Context context, String placement, boolean slsMode, boolean forceToRequestNew) {
        SplashAD splash = new SplashAD(context, ActivityType.SINGLE_OFFER);
        ADProfile profile = isOpenSplashInGuardTime(context) ? null
                : core(context).getProfileLoader().getProfile(placement, 0, null);
        if (profile == null) {
            splash.setLoadFailed();
        } else {
            splash.setup(profile, placement, null, true);
        }
        return splash;
    }

    /**
     * The READY offers of the placement's ad group, in a pager. With none READY yet, the splash
     * waits for the placement's next profile up to the timeout (ms) and fails after it.
     */
    public static SplashAD requesSplashAD(Context context, final String placement, boolean slsMode, long timeout) {
        final SplashAD splash = new SplashAD(context, ActivityType.MULTI_OFFER);
        if (isOpenSplashInGuardTime(context)
                || !getSplashProfiles(context, placement, true, new ArrayList<String>()).isEmpty()) {
            return setUp(splash, context, placement);
        }
        core(context).getProfileLoader().requestProfile(placement, placement, 0, new AdLoadCallback() {
            @Override
            public void onADLoaded(String key, ADProfile profile) {
                splash.setup(new ArrayList<Object>(Arrays.asList(profile)), placement, new String[] {placement});
            }

            @Override
            public void onFailed(ADProfile profile, int errorCode) {
                splash.setLoadFailed();
            }
        }, null);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                splash.setLoadFailed();
            }
        }, timeout);
        return splash;
    }

    private static SplashAD setUp(SplashAD splash, Context context, String placement) {
        ArrayList<String> placements = new ArrayList<String>();
        ArrayList<ADProfile> profiles = isOpenSplashInGuardTime(context) ? new ArrayList<ADProfile>()
                : getSplashProfiles(context, placement, true, placements);
        if (profiles.isEmpty()) {
            splash.setLoadFailed();
        } else {
            splash.setup(new ArrayList<Object>(profiles), placement, placements.toArray(new String[0]));
        }
        return splash;
    }

    /**
     * The profiles running now of the placement's ad group, or of every splash ad group when the
     * placement is null, the highest priority first; READY ones only if asked. The placement each
     * is shown for (its group's first) goes into placements.
     */
    public static ArrayList<ADProfile> getSplashProfiles(Context context, String placement, boolean readyOnly,
            List<String> placements) {
        ArrayList<ADProfile> found = new ArrayList<ADProfile>();
        List<AdGroup> groups = core(context).getAdGroups();
        List<ADProfile> profiles = core(context).getProfiles();
        if (groups == null || profiles == null) {
            return found;
        }
        Collections.sort(profiles, new Comparator<ADProfile>() {
            @Override
            public int compare(ADProfile a, ADProfile b) {
                return b.getPriority() - a.getPriority();
            }
        });
        long now = core(context).getRuntimeState();
        AdGroup only = placement == null ? null : core(context).getAdGroup(placement);
        for (ADProfile profile : profiles) {
            if ((readyOnly && profile.getState() != ADProfile.ProfileState.READY) || !profile.isValid(now)) {
                continue;
            }
            for (AdGroup group : groups) {
                boolean wanted = only == null ? placement == null && group.getGroupType() == GroupType.SPLASH
                        : group == only;
                if (wanted && Arrays.asList(profile.getAdGroupIds()).contains(group.getId())
                        && !group.getPlacements().isEmpty()) {
                    found.add(profile);
                    placements.add(placement != null ? placement : group.getPlacements().get(0).getPlacementName());
                    break;
                }
            }
        }
        return found;
    }

    public static void setOpenSplashLastViewTime(Context context, long time) {
        context.getSharedPreferences(AdSource.PREFS, Context.MODE_PRIVATE).edit().putLong(SPLASH_VIEW_TIME, time).apply();
    }

    /**
     * The guard time of the splash ad group in the serving config, else five minutes.
     */
    public static long getSectionSplashGuardTime(Context context) {
        AdResponse response = core(context).getAdResponse();
        List<AdGroup> groups = core(context).getAdGroups();
        for (int i = 0; response != null && groups != null && i < groups.size(); ++i) {
            long time = response.getGroupGuardTime(groups.get(i).getName());
            if (groups.get(i).getGroupType() == GroupType.SPLASH && time > 0) {
                return time;
            }
        }
        return SPLASH_GUARD_TIME;
    }

    public static boolean isOpenSplashInGuardTime(Context context) {
        long viewed = context.getSharedPreferences(AdSource.PREFS, Context.MODE_PRIVATE).getLong(SPLASH_VIEW_TIME, 0);
        return viewed > 0 && Math.abs(System.currentTimeMillis() - viewed) < getSectionSplashGuardTime(context);
    }

    /***************************************************************
     * Placements and requests
     ***************************************************************/

    public static void setActivePlacement(Context context, String placement) {
        core(context).setActivePlacement(placement);
    }

    public static void setActivePlacement(Context context, String[] placements) {
        for (String placement : placements) {
            core(context).setActivePlacement(placement);
        }
    }

    public static boolean isRequestInGuardTime(Context context, String placement) {
        return core(context).isPlacementBlocked(placement);
    }

    /**
     * Records the request and gives its token.
     */
    public static String trackAdRequest(Context context, String placement, int place) {
        core(context).recordRequest(placement, place);
        return UUID.randomUUID().toString();
    }

    /**
     * A READY profile for the placement now, or null.
     */
    public static ADProfile requestADProfile(Context context, String helperKey, String placement, int place) {
        return core(context).getProfileLoader().getProfile(placement, place, null);
    }

    /**
     * The profile comes to the listener under the helper key with the request it answers; a
     * request still waiting fails after the loader's 5 s.
     */
    public static void requestADProfile(Context context, String helperKey, String placement, int place,
            final ADHelperListener listener, long timeout, final RequestInfo info) {
        core(context).getProfileLoader().requestProfile(helperKey, placement, place, new AdLoadCallback() {
            @Override
            public void onADLoaded(String key, ADProfile profile) {
                listener.onADLoaded(key, profile, info);
            }

            @Override
            public void onFailed(ADProfile profile, int errorCode) {
                listener.onFailed(profile, errorCode);
            }
        }, null);
    }

    /***************************************************************
     * Stream tags
     ***************************************************************/

    public static int getServingFreq(Context context, String tag) {
        return core(context).getPrefetchCount(tag);
    }

    public static int getMinStreamPos(Context context, String tag) {
        return core(context).getMinAdPosition(tag);
    }

    public static int getMaxStreamPos(Context context, String tag) {
        return core(context).getMaxAdCount(tag);
    }

    /**
     * {minimum, maximum} serving position, 1-based.
     */
    public static int[] getTagServingPositionRange(Context context, String tag) {
        return new int[] {getMinStreamPos(context, tag), getMaxStreamPos(context, tag)};
    }

    /**
     * The tag's placement when the placement hierarchy has it, else null: the server does not
     * serve it.
     */
    public static String[] getAllPlacementNamesByTagName(Context context, String tag) {
        return core(context).getAdGroup(tag) == null ? null : new String[] {tag};
    }

    /**
     * The deferred request of the tag for a list position, or null when the tag is not served.
     */
    public static RequestInfo getRequestInfoByTagName(Context context, String tag, int position) {
        if (getAllPlacementNamesByTagName(context, tag) == null) {
            return null;
        }
        int[] range = getTagServingPositionRange(context, tag);
        return new RequestInfo(tag, getServingFreq(context, tag), position, false,
                new RequestInfo.AdTagRule(range[0], range[1]));
    }

    /***************************************************************
     * Stream helpers and their views
     ***************************************************************/

    public static void registerStreamHelper(Context context, StreamHelper helper) {
        pool(context).register(helper);
    }

    public static void releaseStreamHelper(Context context, StreamHelper helper) {
        pool(context).unregister(helper);
    }

    public static void setActiveStreamHelper(Context context, StreamHelper helper) {
        pool(context).activate(helper);
    }

    public static boolean isStreamHelperActive(Context context, StreamHelper helper) {
        return pool(context).isCurrent(helper);
    }

    public static void stopStreamHelper(Context context, String helperKey) {
        pool(context).stopView(helperKey);
    }

    /**
     * -2 when a view stands for the helper's ad at the position, else -1.
     */
    public static int getItemViewType(Context context, String helperKey, int position) {
        return pool(context).lookupState(helperKey, position);
    }

    /**
     * The view of an ad at a list position; the pool reuses the one it holds for the position.
     */
    public static InstreamADView getInstreamAD(Activity activity, int place, String placement, String helperKey,
            Object profile, StreamHelper.TransientProperties props, int index, int listItemCount, boolean useConvertView) {
        return pool(activity).obtainView(activity, place, placement, helperKey, (ADProfile) profile, props, index, listItemCount);
    }

    public static List<InstreamADView> getVisibleStreamView(Context context, String helperKey, int first, int last) {
        return pool(context).findViews(helperKey, first, last);
    }

    public static void stopInvisibleStreamViews(Context context, String helperKey, int first, int last) {
        pool(context).stopOutside(helperKey, first, last);
    }

    public static void resetStreamAd(Context context, String helperKey) {
        pool(context).clearViews(helperKey);
    }

    public static void clearAddedAd(Context context, String helperKey) {
        pool(context).clearViews(helperKey);
    }
}
