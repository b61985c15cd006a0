/*
 * Forwards SDK entry points to static methods of a class loaded through a DexClassLoader, calling
 * each Method with a null receiver. onLoad resolves every handle by name and exact parameter list,
 * and on the first failure it logs the error and returns false. Most void calls check their handle
 * and, while it is still null, hand postTask a PendingTask whose run() repeats the same call with
 * the same arguments. Calls that return a value never queue; they fall back to a fixed result such
 * as null, false or a constant when the handle is null or the invocation throws. Most calls pass
 * the context given to the constructor as their first argument.
 */
package com.torrobex.sdk.proxy;

import android.app.Activity;
import android.content.Context;

import com.torrobex.sdk.ADEventListener;
import com.torrobex.sdk.ADHelperListener;
import com.torrobex.sdk.InstreamADView;
import com.torrobex.sdk.RequestInfo;
import com.torrobex.sdk.SplashAD;
import com.torrobex.sdk.StreamHelper;
import com.torrobex.sdk.manager.SdkManager;
import com.torrobex.sdk.utility.SdkLog;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class SdkApiBridge extends DexProxy {

    /**
     * Passed as the first argument to most reflective calls; unlike the instream bridge, onLoad
     * keeps it, so it lives as long as this object.
     */
    private Context context = null;

    /**
     * init and its debug variant are two overloads of the same name, told apart only by the
     * parameter lists given to getMethod.
     */
    private Method initMethod = null;
    private Method initDebugMethod = null;

    private Method onResumeMethod = null;
    private Method onPauseMethod = null;
    private Method setAudienceTagsMethod = null;
    private Method backgroundFetchMethod = null;
    private Method setEventListenerMethod = null;
    private Method isAdServingMethod = null;

    private Method requestHybridSplashMethod = null;
    private Method requestSingleOfferMethod = null;
    private Method requestTimedSplashMethod = null;

    private Method minStreamPosMethod = null;
    private Method maxStreamPosMethod = null;
    private Method servingFreqMethod = null;
    private Method trackEventMethod = null;
    private Method isSplashInGuardTimeMethod = null;

    private Method clearAddedAdMethod = null;
    private Method isRequestInGuardTimeMethod = null;

    private Method trackAdRequestMethod = null;
    private Method setActivePlacementMethod = null;
    private Method setActivePlacementsMethod = null;

    private Method setActiveStreamHelperMethod = null;
    private Method registerStreamHelperMethod = null;
    private Method releaseStreamHelperMethod = null;
    private Method isStreamHelperActiveMethod = null;
    private Method stopStreamHelperMethod = null;

    private Method requestAdProfileMethod = null;
    private Method requestAdProfileSimpleMethod = null;
    private Method itemViewTypeMethod = null;
    private Method resetStreamAdMethod = null;
    private Method visibleStreamViewMethod = null;
    private Method instreamAdMethod = null;

    private Method requestInfoMethod = null;
    private Method stopInvisibleViewsMethod = null;

    private Method servingPositionRangeMethod = null;
    private Method setSplashLastViewTimeMethod = null;
    private Method splashGuardTimeMethod = null;
    private Method placementNamesMethod = null;

    public SdkApiBridge(SdkManager sdkManager, Context context) {
        this.context = context;
        this.bind(sdkManager);
    }

    @Override
    protected boolean onLoad(DexClassLoader classLoader) {
        try {
            // Every lookup uses getMethod, which finds public methods only; a missing name or a
            // mismatched signature throws NoSuchMethodException and skips all later lookups.
            Class clz = classLoader.loadClass("com.torrobex.sdk.I2WAPI");

            this.initMethod = clz.getMethod("init", Context.class);
            this.initDebugMethod = clz.getMethod("init", Context.class, boolean.class);

            this.onResumeMethod = clz.getMethod("onActivityResume", Context.class);
            this.onPauseMethod = clz.getMethod("onActivityPause", Context.class);
            this.setAudienceTagsMethod = clz.getMethod("setAudienceTargetingTags", Context.class, List.class);
            this.backgroundFetchMethod = clz.getMethod("triggerBackgroundFetch", Context.class);
            this.setEventListenerMethod = clz.getMethod("setADEventListener", Context.class, ADEventListener.class);
            this.isAdServingMethod = clz.getMethod("isAdServing", Context.class);

            this.requestHybridSplashMethod = clz.getMethod("requestHybridSplashAD", Context.class, boolean.class, boolean.class);
            // Method names are looked up as these exact strings, so they must match the loaded
            // class letter for letter, including the two request names here.
            this.requestSingleOfferMethod = clz.getMethod("requesSingleOfferAD", Context.class, String.class, boolean.class, boolean.class);
            this.requestTimedSplashMethod = clz.getMethod("requesSplashAD", Context.class, String.class, boolean.class, long.class);

            this.minStreamPosMethod = clz.getMethod("getMinStreamPos", Context.class, String.class);
            this.maxStreamPosMethod = clz.getMethod("getMaxStreamPos", Context.class, String.class);
            this.servingFreqMethod = clz.getMethod("getServingFreq", Context.class, String.class);
            this.trackEventMethod = clz.getMethod("trackEvent", Context.class, String.class, JSONObject.class);
            this.isSplashInGuardTimeMethod = clz.getMethod("isOpenSplashInGuardTime", Context.class);

            this.clearAddedAdMethod = clz.getMethod("clearAddedAd", Context.class, String.class);
            this.isRequestInGuardTimeMethod = clz.getMethod("isRequestInGuardTime", Context.class, String.class);

            this.trackAdRequestMethod = clz.getMethod("trackAdRequest", Context.class, String.class, int.class);
            this.setActivePlacementMethod = clz.getMethod("setActivePlacement", Context.class, String.class);
            // Same name as the lookup above; the String[] parameter type selects the array
            // overload.
            this.setActivePlacementsMethod = clz.getMethod("setActivePlacement", Context.class, String[].class);

            this.setActiveStreamHelperMethod = clz.getMethod("setActiveStreamHelper", Context.class, StreamHelper.class);
            this.registerStreamHelperMethod = clz.getMethod("registerStreamHelper", Context.class, StreamHelper.class);
            this.releaseStreamHelperMethod = clz.getMethod("releaseStreamHelper", Context.class, StreamHelper.class);
            this.isStreamHelperActiveMethod = clz.getMethod("isStreamHelperActive", Context.class, StreamHelper.class);
            this.stopStreamHelperMethod = clz.getMethod("stopStreamHelper", Context.class, String.class);

            this.requestAdProfileMethod = clz.getMethod("requestADProfile", Context.class, String.class, String.class, int.class, ADHelperListener.class, long.class, RequestInfo.class);
            this.requestAdProfileSimpleMethod = clz.getMethod("requestADProfile", Context.class, String.class, String.class, int.class);
            this.itemViewTypeMethod = clz.getMethod("getItemViewType", Context.class, String.class, int.class);
            this.resetStreamAdMethod = clz.getMethod("resetStreamAd", Context.class, String.class);
            this.visibleStreamViewMethod = clz.getMethod("getVisibleStreamView", Context.class, String.class, int.class, int.class);
            // This lookup takes an Activity instead of a Context as its first parameter, so
            // getInstreamAd passes its own activity rather than the stored context.
            this.instreamAdMethod = clz.getMethod("getInstreamAD", Activity.class, int.class, String.class, String.class, Object.class, StreamHelper.TransientProperties.class, int.class, int.class, boolean.class);

            this.requestInfoMethod = clz.getMethod("getRequestInfoByTagName", Context.class, String.class, int.class);
            this.stopInvisibleViewsMethod = clz.getMethod("stopInvisibleStreamViews", Context.class, String.class, int.class, int.class);

            this.servingPositionRangeMethod = clz.getMethod("getTagServingPositionRange", Context.class, String.class);
            // Long.TYPE is the same Class as long.class, the primitive type.
            this.setSplashLastViewTimeMethod = clz.getMethod("setOpenSplashLastViewTime", Context.class, Long.TYPE);
            this.splashGuardTimeMethod = clz.getMethod("getSectionSplashGuardTime", Context.class);
            this.placementNamesMethod = clz.getMethod("getAllPlacementNamesByTagName", Context.class, String.class);

            return true;
        } catch (Exception e) {
            SdkLog.error(e);
        }
        // Reached only when the catch ran, since the try returns true on success.
        return false;
    }

    public synchronized void init(final Context ctx) {
        if (this.initMethod == null) {
            // Until initMethod is resolved, the call is parked as a task named "INIT" whose run()
            // calls init again with the same ctx; if the handle is still null at that point, the
            // call queues itself once more.
            this.postTask(new DexLoaderManager.PendingTask("INIT") {

                @Override
                public void run() {
                    init(ctx);
                }
            });
            return;
        }

        try {
            // The target is static, so the receiver is null; ctx is wrapped explicitly so that the
            // array serves as the varargs list.
            this.initMethod.invoke(null, new Object[]{ctx});
        } catch (Exception e) {
            SdkLog.error(e);
        }
    }

    public synchronized void initWithDebug(final Context ctx, final boolean debug) {
        if (this.initDebugMethod == null) {
            postTask(new DexLoaderManager.PendingTask("INIT2") {
                @Override
                public void run() {
                    initWithDebug(ctx, debug);
                }
            });
            return;
        } else {
            try {
                // The boolean is boxed automatically and unboxed by reflection for the boolean
                // parameter.
                this.initDebugMethod.invoke(null, ctx, debug);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
    }

    public synchronized void setEventListener(final Context ctx, final ADEventListener listener) {
        if (this.setEventListenerMethod == null) {
            this.postTask(new DexLoaderManager.PendingTask("setADEventListener") {
                @Override
                public void run() {
                    setEventListener(ctx, listener);
                }
            });
        } else {
            // Unlike the other queued calls, the resolved case goes through the inherited
            // invokeWithArgs helper instead of calling invoke here.
            this.invokeWithArgs(setEventListenerMethod, new Object[]{ctx, listener});
        }
    }

    /**
     * Not synchronized and never queued: before the handle exists it simply reports false.
     */
    public boolean isAdServing() {
        if (this.isAdServingMethod != null) {
            try {
                return (Boolean) this.isAdServingMethod.invoke(null, context);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
        return false;
    }

    public SplashAD requestHybridSplash(Context ctx, boolean slsMode, boolean forceToRequestNew) {
        // Splash requests need an answer at once, so they are not queued; they yield null when the
        // handle is missing or the call throws, and callers must handle that.
        if (this.requestHybridSplashMethod != null) {
            try {
                return (SplashAD) this.requestHybridSplashMethod.invoke(null, ctx, slsMode, forceToRequestNew);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
        return null;
    }

    public SplashAD requestSingleOffer(Context ctx, String placement, boolean slsMode, boolean forceToRequestNew) {
        if (this.requestSingleOfferMethod != null) {
            try {
                return (SplashAD) this.requestSingleOfferMethod.invoke(null, ctx, placement, slsMode, forceToRequestNew);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
        return null;
    }

    public SplashAD requestTimedSplash(Context ctx, String placement, boolean slsMode, long timeout) {
        if (this.requestTimedSplashMethod != null) {
            try {
                return (SplashAD) this.requestTimedSplashMethod.invoke(null, ctx, placement, slsMode, timeout);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
        return null;
    }

    public int getMinStreamPos(String tag) {
        if (this.minStreamPosMethod != null) {
            try {
                // A null return fails when unboxed to int and lands in the same catch, giving the
                // fallback below.
                return (Integer) this.minStreamPosMethod.invoke(null, context, tag);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
        // Returns 2 when the handle is missing or the call fails.
        return 2;
    }

    public int getMaxStreamPos(String tag) {
        if (this.maxStreamPosMethod != null) {
            try {
                return (Integer) this.maxStreamPosMethod.invoke(null, context, tag);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
        // Fallback of 1000000 on the same terms as getMinStreamPos.
        return 1000000;
    }

    public int getServingFreq(String tag) {
        if (this.servingFreqMethod != null) {
            try {
                return (Integer) this.servingFreqMethod.invoke(null, context, tag);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
        // Fallback of 7 on the same terms as the two position getters above.
        return 7;
    }

    /**
     * Not queued: a timestamp set before the handle is resolved is dropped without a log entry.
     */
    public synchronized void setSplashLastViewTime(long ts) {
        if (this.setSplashLastViewTimeMethod != null) {
            try {
                this.setSplashLastViewTimeMethod.invoke(null, context, ts);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
    }

    public long getSectionSplashGuardTime() {
        if (this.splashGuardTimeMethod != null) {
            try {
                return (Long) this.splashGuardTimeMethod.invoke(null, context);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
        // Fallback of 300000 (5 * 60 * 1000); the int product fits easily and widens to long on
        // return.
        return 5 * 60 * 1000;
    }

    /**
     * values is not declared final but is never reassigned, so the anonymous task can capture it;
     * every queued event uses the same fixed task name.
     */
    public synchronized void trackCustomEvent(final String name, JSONObject values) {
        if (this.trackEventMethod == null) {
            this.postTask(new DexLoaderManager.PendingTask("trackCustomEvent") {
                @Override
                public void run() {
                    trackCustomEvent(name, values);
                }
            });
        } else {
            try {
                this.trackEventMethod.invoke(null, context, name, values);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
    }

    public boolean isSplashInGuardTime() {
        if (this.isSplashInGuardTimeMethod != null) {
            try {
                return (Boolean) this.isSplashInGuardTimeMethod.invoke(null, context);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
        return false;
    }

    public void clearAddedAd(String helperKey) {
        if (this.clearAddedAdMethod != null) {
            // Like the other void calls that do not queue, this does nothing until the handle
            // exists.
            try {
                this.clearAddedAdMethod.invoke(null, context, helperKey);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
    }

    public boolean isRequestInGuardTime(String placement) {
        if (this.isRequestInGuardTimeMethod != null) {
            try {
                return (Boolean) this.isRequestInGuardTimeMethod.invoke(null, context, placement);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
        return false;
    }

    public String trackAdRequest(String placement, int place) {
        if (this.trackAdRequestMethod != null) {
            try {
                // Returns whatever String the target produces, or null when the handle is missing
                // or the call fails.
                return (String) this.trackAdRequestMethod.invoke(null, context, placement, place);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
        return null;
    }

    /**
     * The task name includes placement, so each placement queues under its own name.
     */
    public synchronized void setActivePlacement(final String placement) {
        if (this.setActivePlacementMethod == null) {
            this.postTask(new DexLoaderManager.PendingTask("setActivePlacement" + placement) {
                @Override
                public void run() {
                    setActivePlacement(placement);
                }
            });
        } else {
            try {
                this.setActivePlacementMethod.invoke(null, context, placement);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
    }

    public synchronized void setActivePlacements(final String[] placements) {
        if (this.setActivePlacementsMethod == null) {
            // Suffixing the current time gives each call its own task name, though two calls
            // within the same millisecond share one.
            this.postTask(new DexLoaderManager.PendingTask("setActivePlacement" + System.currentTimeMillis()) {
                @Override
                public void run() {
                    setActivePlacements(placements);
                }
            });
        } else {
            try {
                // context and placements are two separate arguments, so the array reaches the target as
                // one parameter rather than being spread as varargs.
                this.setActivePlacementsMethod.invoke(null, context, placements);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
    }

    public synchronized void setActiveStreamHelper(final StreamHelper helper) {
        if (this.setActiveStreamHelperMethod == null) {
            this.postTask(new DexLoaderManager.PendingTask("setActiveStreamHelper" + System.currentTimeMillis()) {
                @Override
                public void run() {
                    // The helper object itself is captured, so the replay passes the same instance
                    // with whatever state it has by then.
                    setActiveStreamHelper(helper);
                }
            });
        } else {
            try {
                this.setActiveStreamHelperMethod.invoke(null, context, helper);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
    }

    public synchronized void registerStreamHelper(final StreamHelper helper) {
        if (this.registerStreamHelperMethod == null) {
            this.postTask(new DexLoaderManager.PendingTask("registerStreamHelper" + System.currentTimeMillis()) {
                @Override
                public void run() {
                    registerStreamHelper(helper);
                }
            });
        } else {
            try {
                this.registerStreamHelperMethod.invoke(null, context, helper);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
    }

    public synchronized void releaseStreamHelper(final StreamHelper helper) {
        if (this.releaseStreamHelperMethod == null) {
            this.postTask(new DexLoaderManager.PendingTask("releaseStreamHelper" + System.currentTimeMillis()) {
                @Override
                public void run() {
                    releaseStreamHelper(helper);
                }
            });
        } else {
            try {
                this.releaseStreamHelperMethod.invoke(null, context, helper);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
    }

    public boolean isStreamHelperActive(StreamHelper helper) {
        if (this.isStreamHelperActiveMethod != null) {
            try {
                return (Boolean) this.isStreamHelperActiveMethod.invoke(null, context, helper);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
        // Reports false before the handle is loaded, just as it does on failure.
        return false;
    }

    public synchronized void stopStreamHelper(final String helperKey) {
        if (this.stopStreamHelperMethod == null) {
            this.postTask(new DexLoaderManager.PendingTask("stopStreamHelper" + System.currentTimeMillis()) {
                @Override
                public void run() {
                    stopStreamHelper(helperKey);
                }
            });
        } else {
            try {
                this.stopStreamHelperMethod.invoke(null, context, helperKey);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
    }

    /**
     * Queues the full argument set, timeout and requestInfo included, and replays it unchanged.
     */
    public void requestAdProfile(final String helperKey, final String placement, final int place, final ADHelperListener listener, final long timeout, final RequestInfo requestInfo) {
        // Unlike the other queued calls this method is not synchronized, so it does not hold the
        // bridge's lock while checking the handle or posting.
        if (this.requestAdProfileMethod == null) {
            this.postTask(new DexLoaderManager.PendingTask("requestADProfile" + System.currentTimeMillis()) {
                @Override
                public void run() {
                    requestAdProfile(helperKey, placement, place, listener, timeout, requestInfo);
                }
            });
        } else {
            try {
                // Seven arguments in the order declared at lookup: context, key, placement, place,
                // listener, timeout, requestInfo.
                this.requestAdProfileMethod.invoke(null, context, helperKey, placement, place, listener, timeout, requestInfo);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
    }

    public Object requestAdProfileSimple(String helperKey, String placement, int place) {
        if (this.requestAdProfileSimpleMethod != null) {
            try {
                // This overload has no listener and is not queued; it returns the target's raw
                // result, or null below.
                return this.requestAdProfileSimpleMethod.invoke(null, context, helperKey, placement, place);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
        return null;
    }

    public int getItemViewType(String helperKey, int position) {
        if (this.itemViewTypeMethod != null) {
            try {
                return (Integer) this.itemViewTypeMethod.invoke(null, context, helperKey, position);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
        // Returns -1 when the view type cannot be read.
        return -1;
    }

    public void resetStreamAd(String helperKey) {
        if (this.resetStreamAdMethod != null) {
            try {
                this.resetStreamAdMethod.invoke(null, context, helperKey);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public List<InstreamADView> getVisibleStreamView(String helperKey, int first, int last) {
        if (this.visibleStreamViewMethod != null) {
            try {
                // The cast checks only that the result is a List; element types are not checked
                // until an element is read.
                return (List<InstreamADView>) this.visibleStreamViewMethod.invoke(null, context, helperKey, first, last);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
        return null;
    }

    public void stopInvisibleStreamViews(String helperKey, int first, int last) {
        if (this.stopInvisibleViewsMethod != null) {
            try {
                this.stopInvisibleViewsMethod.invoke(null, context, helperKey, first, last);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
    }

    public InstreamADView getInstreamAd(Activity activity, int place, String placement, String helperKey, Object profile, StreamHelper.TransientProperties props, int position, int listItemCount, boolean useConvertView) {
        if (this.instreamAdMethod != null) {
            try {
                // Nine arguments in the exact order of the lookup; the int and boolean values are
                // boxed here and unboxed back by reflection.
                return (InstreamADView) this.instreamAdMethod.invoke(null, activity, place, placement, helperKey, profile, props, position, listItemCount, useConvertView);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
        return null;
    }

    public RequestInfo getRequestInfoByTagName(final String tag, int position) {
        if (this.requestInfoMethod != null) {
            try {
                return (RequestInfo) this.requestInfoMethod.invoke(null, context, tag, position);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }

        // Returns null whenever the handle is missing or the call throws.
        return null;
    }

    public String[] getPlacementNames(String tag) {
        if (this.placementNamesMethod != null) {
            try {
                // Arrays come straight from the target; null here and in getServingPositionRange
                // means the handle is missing or the call failed.
                return (String[]) this.placementNamesMethod.invoke(null, context, tag);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
        return null;
    }

    public int[] getServingPositionRange(String tag) {
        if (this.servingPositionRangeMethod != null) {
            try {
                return (int[]) this.servingPositionRangeMethod.invoke(null, context, tag);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
        return null;
    }

    public synchronized void onActivityResume() {
        if (this.onResumeMethod == null) {
            // A PendingTask built without a name, unlike the other queued calls; onActivityPause
            // does the same.
            this.postTask(new DexLoaderManager.PendingTask() {
                @Override
                public void run() {
                    onActivityResume();
                }
            });
        } else {
            try {
                this.onResumeMethod.invoke(null, context);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
    }

    public synchronized void onActivityPause() {
        if (this.onPauseMethod == null) {
            this.postTask(new DexLoaderManager.PendingTask() {
                @Override
                public void run() {
                    onActivityPause();
                }
            });
        } else {
            try {
                this.onPauseMethod.invoke(null, context);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
    }

    public synchronized void setAudienceTargetingTags(List<String> tags) {
        if (this.setAudienceTagsMethod == null) {
            // The queued call gets a private copy, so later changes to the caller's list do not
            // reach it and a null list becomes an empty one; the direct path passes tags as given.
            final List<String> tmp = new LinkedList<String>();
            if (tags != null) {
                tmp.addAll(tags);
            }
            this.postTask(new DexLoaderManager.PendingTask("SET_AUDIENCE_TARGETING_TAGS") {
                @Override
                public void run() {
                    setAudienceTargetingTags(tmp);
                }
            });
        } else {
            try {
                this.setAudienceTagsMethod.invoke(null, context, tags);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
    }

    public synchronized void triggerBackgroundFetch() {
        if (this.backgroundFetchMethod == null) {
            // Queued under a fixed name, like init, and replayed with no arguments.
            this.postTask(new DexLoaderManager.PendingTask("BACKGROUND_FETCH") {
                @Override
                public void run() {
                    triggerBackgroundFetch();
                }
            });
        } else {
            try {
                this.backgroundFetchMethod.invoke(null, context);
            } catch (Exception e) {
                SdkLog.error(e);
            }
        }
    }
}
