/*
 * Places ads into a scrolling list by tracking its scroll state and visible range, deciding for
 * each list index whether an ad may be requested, and requesting an ad profile through I2WAPI
 * either blocking or deferred. A converter supplies the placements, per-index request info and
 * serving bounds, and a position manager keeps the visible range, the last added index per
 * placement and the running ad place. Deferred results arrive in onADLoaded and are posted to the
 * Handler, where addLoadedAD asks the ADListener for the final index and stores an ADHolder under
 * it. The processing flag allows only one request in flight; it is cleared on load, on failure or
 * after a blocking request ends. setListener must be called before any ad can be added, because
 * addLoadedAD rejects a null listener.
 */
package com.torrobex.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.torrobex.sdk.config.SdkSettings;
import com.torrobex.sdk.util.Logger;
import com.torrobex.sdk.model.ADProfile;

import java.util.ArrayList;
import java.util.List;

public class StreamHelper implements OnScrollListener, ADHelperListener{
    /**
     * Pairs a loaded profile with the properties of one insertion; instances live in addedAds,
     * keyed by the final list index.
     */
    class ADHolder{
        public ADProfile mProfile = null;
        public TransientProperties mProps = null;
        public ADHolder(ADProfile profile, TransientProperties props ){
            mProfile = profile;
            mProps = props;
        }
    }

    /**
     * Per-insertion data for one ad; the key is the helper key, "_" and the position, so helper
     * key "h" at position 7 gives "h_7", and String.valueOf turns a null helper key into "null".
     */
    public static class TransientProperties {
        private String key = null;
        private String token = null;
        private String placement = null;
        private int position = INVALID_POSITION;
        private int place = INVALID_PLACE;
        private boolean engaged = false;
        public static final int INVALID_POSITION = -1;
        public static final int INVALID_PLACE = -1;
        /**
         * Leaves placement and token null.
         */
        public TransientProperties(String key, int position, int place) {
            this(null, key, null, position, place);
        }
        public TransientProperties(String placement, String helperKey, String token, int position, int place) {
            this.key = new StringBuilder(String.valueOf(helperKey)).append("_").append(position).toString();
            this.position = position;
            this.place = place;
            this.token = token;
            this.engaged = false;
            this.placement = placement;
        }
        public String getPlacement() {
            return placement;
        }
        public String getToken() {
            return token;
        }
        public String getKey() {
            return key;
        }
        public int getPosition() {
            return position;
        }
        public int getPlace() {
            return place;
        }
        public boolean isEngaged() {
            return engaged;
        }
        public void setEngaged(boolean engaged) {
            this.engaged = engaged;
        }
    }

    private Context context = null;
    private Handler handler = null;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private String helperKey = null;
    /**
     * Keyed by the index the listener returned, not by the requested target; cleared by resetState
     * and reset.
     */
    private SparseArray<ADHolder> addedAds = new SparseArray<ADHolder>();
    /**
     * True while an ad request is in flight; preroll and requestAD return early while it is set,
     * so at most one request runs at a time.
     */
    private boolean processing;
    private boolean debugLogging = false;
    private ADListener listener = null;
    /**
     * Set once the ad at DEFAULT_PLACE has been handled, whether revealed or not, so getLoadedAD
     * reveals the first place at most once.
     */
    private boolean firstPlaceEngaged = false;
    private boolean paused = false;
    /**
     * Read from I2WAPI only in resetState; when false, isNotServable blocks every request and
     * getItemViewType returns -1.
     */
    private boolean adServing = false;
    private IStreamPositionManager positionManager = null;
    private IStreamPlacementConverter converter = null;
    private String[] placements = null;

    public interface ADListener {
        /**
         * Receives the target index; the host inserts the ad and returns the index it actually
         * used, or -1 to decline it.
         */
        int onADLoaded(int position);
    }

    public interface IStreamPlacementConverter {
        String                      createHelperKey();
        String[]                    getAllPlacements();
        RequestInfo                 getRequestInfo(int position);
        int                         getServingFrequency();
        int                         getStreamMinimumServingPosition();
        int                         getStreamMaximumServingPosition();
    }

    public interface IStreamPositionManager {
        void                        resetPosition();
        boolean                     isFirstRequest(String placement);
        void                        setFirstRequest(String placement, boolean active);
        boolean                     isInStreamServingRange(int position);
        int                         getTargetIndex(RequestInfo info);
        void                        setStreamMinimumServingPosition(int position);
        void                        setStreamMaximumServingPosition(int position);
        int                         getStreamMinimumServingPosition();
        int                         getStreamMaximumServingPosition();
        void                        setLastAddedPosition(String placement, int position);
        void                        setFirstVisiblePosition(int position);
        void                        setLastVisiblePosition(int position);
        boolean                     isOverLastAddPosition(String placement, int position, int servingFrequency);
        void                        increaseAdPlace();
        int                         getAdPlace();
        int                         getFirstVisiblePosition();
        int                         getLastVisiblePosition();
        int                         getLastAddedPosition(String placement);
    }

    /**
     * Uses the key as a defer key and sends no preroll.
     */
    public StreamHelper(Context context, String deferKey) {
        setup(context, deferKey, null);
    }

    /**
     * Same setup as the defer-key constructor, but sends the preroll request at once unless defer
     * is true.
     */
    public StreamHelper(Context context, String placementId, boolean defer) {
        setup(context, placementId, null);
        if (!defer) {
            preroll();
        }
    }

    public static StreamHelper getDeferStreamHelper(Context context, String helperKey) {
        return new StreamHelper(context, helperKey, null);
    }

    public static StreamHelper getFixPositionStreamHelper(Context context, String helperKey) {
        return new StreamHelper(context, null, helperKey);
    }

    private StreamHelper(Context context, String deferKey, String fixKey) {
        setup(context, deferKey, fixKey);
    }

    /**
     * Picks the converter by which key is non-null, the defer key winning; with both null it
     * returns before any field is set, so context stays null and isNotServable reports true on
     * every call.
     */
    private void setup(Context context, String deferKey, String fixKey) {
        if (deferKey != null) {
            converter =  new DeferStreamConverter(context, deferKey);
        } else if (fixKey != null) {
            converter =  new FixPositionStreamConverter(context, fixKey);
        } else {
            return;
        }
        debugLogging = SdkSettings.isDevelop;
        this.context = context;
        handler = new Handler();
        positionManager = new StreamPositionManager();
        resetState();

    }

    /**
     * Returns to a fresh state: clears added ads, re-reads key, placements and serving bounds from
     * the converter, resets the position manager, re-reads ad serving and registers with I2WAPI.
     * The defaults 2 and 1000000 apply only without a converter.
     */
    private void resetState() {
        firstPlaceEngaged = false;
        if (addedAds != null) {
            addedAds.clear();
        }

        int min = 2;
        int max = 1000000;
        if (converter != null) {
            helperKey = converter.createHelperKey();
            placements = converter.getAllPlacements();
            min = converter.getStreamMinimumServingPosition();
            max = converter.getStreamMaximumServingPosition();
        }
        if (positionManager != null) {
            positionManager.setStreamMinimumServingPosition(min);
            positionManager.setStreamMaximumServingPosition(max);
            positionManager.resetPosition();
        }
        adServing = I2WAPI.isAdServing(context);
        I2WAPI.registerStreamHelper(context, this);
        processing = false;
    }

    /**
     * After this context and listener are null, so isNotServable is true and addLoadedAD returns
     * -1.
     */
    public void release() {
        I2WAPI.releaseStreamHelper(context, this);
        context = null;
        listener = null;
    }

    public String getKey() {
        return helperKey;
    }

    /**
     * SparseArray keeps its keys sorted, so positions come back in ascending order.
     */
    public List<Integer> getAddedPosition() {
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < addedAds.size(); i++) {
            positions.add(addedAds.keyAt(i));
        }
        return positions;
    }

    /**
     * Stops ads only when this helper is the active one; paused also blocks reveals in getLoadedAD
     * and updateVisibleViews.
     */
    public void onPause() {
        if (context == null) {
            return;
        }

        paused = true;
        if (I2WAPI.isStreamHelperActive(context, this)) {
            I2WAPI.stopStreamHelper(context, helperKey);
        }
    }

    /**
     * Re-runs the visibility update only for the active helper.
     */
    public void onResume() {
        if (context == null) {
            return;
        }

        paused = false;
        if (I2WAPI.isStreamHelperActive(context, this)) {
            checkIdle();
        }
    }

    /**
     * Sends the deferred request for the first place before the list reaches it.
     */
    public void preroll() {
        if (isNotServable() || processing) {
            return;
        }

        // Requests for the minimum serving position, using the zero-based index value directly.
        RequestInfo info = converter.getRequestInfo(positionManager.getStreamMinimumServingPosition());
        if (info == null || info.getPlacement() == null) {
            return;
        }
        String placement = info.getPlacement();
        // Marks the first request done, so requestAD will not send another blocking request for
        // this placement.
        positionManager.setFirstRequest(placement, false);

        // Within guard time the first place is only marked engaged, which stops getLoadedAD from
        // revealing it; the request below is still sent.
        if (I2WAPI.isRequestInGuardTime(context, placement)) {
            firstPlaceEngaged = true;
        }

        if (debugLogging) {
            Logger.debug(String.format("[AD_Preroll] : key(%s)", helperKey));
        }

        // The tracking token is kept in info so addLoadedAD can copy it into TransientProperties;
        // processing is set before the asynchronous call so a second request cannot overlap.
        info.setToken(I2WAPI.trackAdRequest(context, placement, positionManager.getAdPlace()));
        processing = true;
        I2WAPI.requestADProfile(context, helperKey, placement, positionManager.getAdPlace(), this, 5 * 1000, info);
    }

    public boolean isAd(int position){
        if (addedAds.get(position) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Decides by view class alone, not by position.
     */
    public boolean isAd(View view){
        if (view != null
                && (view instanceof InstreamADView
                || view instanceof ContentView)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * These overloads default listItemCount to -1, convert-view use to true and the timeout to
     * 5000 ms.
     */
    public View getAD(int index, boolean useConvertView) {
        return requestAD(index, -1, useConvertView, 5 * 1000);
    }

    public View getAD(int index, boolean useConvertView, long timeout) {
        return requestAD(index, -1, useConvertView, timeout);
    }

    public View getAD(int index){
        return requestAD(index, -1, true, 5 * 1000);
    }

    public View getAD(int index, long timeout){
        return requestAD(index, -1, true, timeout);
    }

    public View getAD(int index, int listItemCount) {
        return requestAD(index, listItemCount, true, 5 * 1000);
    }

    public View getAD(int index, int listItemCount, long timeout) {
        return requestAD(index, listItemCount, true, timeout);
    }

    /**
     * Returns a loaded ad view at index if one exists; otherwise it may start a request and return
     * null, except that a successful blocking request returns the new view at once. The checks run
     * in order: servable, in range, already loaded, request info, placement, visible update,
     * in-flight request.
     */
    private InstreamADView requestAD(int index, int listItemCount, boolean useConvertView, long timeout){
        if (isNotServable()) {
            return null;
        }

        if (!positionManager.isInStreamServingRange(index)) {
            if (debugLogging){
                Logger.debug(this + " not in serving range position["+index+"]");
            }
            return null;
        }

        InstreamADView adView = getLoadedAD(index, listItemCount, useConvertView);
        if (adView != null) {
            return adView;
        }

        RequestInfo info = converter.getRequestInfo(index);
        if (info == null) {
            if (debugLogging){
                Logger.debug(this + " return by null requestInfo["+index+"]");
            }
            return null;
        }
        String placement = info.getPlacement();
        if (placement == null) {
            if (debugLogging) {
                Logger.debug(this + " return by null placement["+index+"]");
            }
            return null;
        }

        // Extends the last visible position when the adapter asks beyond it, so deferred targets
        // in getTargetIndex are placed after this index.
        if (positionManager.getLastVisiblePosition() < index) {
            positionManager.setLastVisiblePosition(index);
        }
        if (processing) {
            if(debugLogging) {
                Logger.debug(this + " return by IsProcess position["+index+"]");
            }
            return null;
        }

        // The first request for a placement is always blocking.
        if (positionManager.isFirstRequest(placement)){
            info.setBlocking(true);
        }

        boolean isBlock = info.isBlocking();

        // Requests when blocking or when index is at least last added plus frequency; with last
        // added 4 and frequency 5, index 9 qualifies and 8 does not, and with no ad yet (last
        // added -1) any index from 4 qualifies.
        if (isBlock || positionManager.isOverLastAddPosition(placement, index
                , info.getPlacementServingFrequency())){
            // Cleared before the guard-time check, so a guard-time return still makes later
            // requests for this placement non-blocking.
            positionManager.setFirstRequest(placement, false);

            if (I2WAPI.isRequestInGuardTime(context, placement)) {
                if (debugLogging) {
                    Logger.debug(this + " return by isRequestInGuardTime["+placement+"]["+index+"]");
                }
                return null;
            }

            info.setToken(I2WAPI.trackAdRequest(context, placement, positionManager.getAdPlace()));
            processing = true;

            // The synchronous request places the ad and clears processing within this call; the
            // view is looked up at index, so it is returned only when the listener kept the ad at
            // that index.
            if (isBlock) {
                int position = -1;
                ADProfile profile = I2WAPI.requestADProfile(context, helperKey
                        , placement, positionManager.getAdPlace());
                if (debugLogging) {
                    Logger.debug(this + info.toString() + " request block ad, is get it["+ (profile != null) +"]");
                }
                if (profile != null) {
                    position = addLoadedAD(info, profile);
                }
                processing = false;
                if (position != -1) {
                    return getLoadedAD(index, listItemCount, useConvertView);
                }
            }else{
                if (debugLogging) {
                    Logger.debug(this + info.toString() + " request defer ad position["+index+"]");
                }
                I2WAPI.requestADProfile(context, helperKey, placement
                        , positionManager.getAdPlace(), this, timeout, info);
            }
        }
        return null;
    }

    private InstreamADView getLoadedAD(int index, int listItemCount, boolean useConvertView) {
        // The cast requires the context to be an Activity whenever a loaded ad exists.
        Activity activity = (Activity) context;

        ADHolder adHolder = addedAds.get(index);
        if (adHolder == null) {
            return null;
        }

        InstreamADView adView = I2WAPI.getInstreamAD(activity, adHolder.mProps.place, adHolder.mProps.placement, helperKey, adHolder.mProfile, adHolder.mProps, index,
                                                     listItemCount, useConvertView);

        if (I2WAPI.isStreamHelperActive(context, this)) {
            // The first-place ad is revealed only if not paused, idle and at or before the last
            // known visible index (or none is known yet); either way it is marked engaged.
            if (!firstPlaceEngaged &&
                    adHolder.mProps.getPlace() == StreamPositionManager.DEFAULT_PLACE) {
                // reveal the first place
                if (!paused &&
                        scrollState == OnScrollListener.SCROLL_STATE_IDLE &&
                        (positionManager.getLastVisiblePosition() == StreamPositionManager.DEFAULT_POSITION
                                || index <= positionManager.getLastVisiblePosition())) {
                    adView.reveal();
                }
                firstPlaceEngaged = true;
            }
        }

        return adView;
    }

    /**
     * Returns the final index or -1. On success it records the last added index for the placement,
     * stores the holder with the current ad place, then increments the place so the next ad gets
     * the next number, and refreshes visible views.
     */
    private int addLoadedAD(RequestInfo request, ADProfile profile) {
        if (context == null || listener == null) {
            if (debugLogging) {
                Logger.debug(this + " null context or listener, ID["+profile.getId()+"]");
            }
            return -1;
        }

        // Computed before the listener is called; an invalid target stops here without asking the
        // host.
        int target = positionManager.getTargetIndex(request);
        if (target == StreamPositionManager.NON_VALID_TARGET_INDEX) {
            if (debugLogging) {
                Logger.debug(this + " targetPosition non valid, ID["+profile.getId()+"]" + request.toString());
            }
            return -1;
        }

        int finalIndex = listener.onADLoaded(target);
        if (finalIndex != -1) {
            String placement = request.getPlacement();
            positionManager.setLastAddedPosition(placement, finalIndex);
            addedAds.put(finalIndex, new ADHolder(profile,
                    new TransientProperties(placement, helperKey, request.getToken(),
                                            finalIndex, positionManager.getAdPlace())));
            positionManager.increaseAdPlace();
            updateVisibleViews();
        }
        if (debugLogging) {
            Logger.debug(this + " target["+target+"]final["+finalIndex+"] ID["+profile.getId()+"] request:" + request.toString());
        }

        return finalIndex;
    }

    /**
     * Runs only when idle and this helper is active; among visible views the first candidate is
     * revealed, the remaining candidates engaged and non-candidates revealed, then each checks its
     * visibility.
     */
    private void updateVisibleViews() {
        // if idle, fire up the visible ads, shut down invisible ones
        if(scrollState == OnScrollListener.SCROLL_STATE_IDLE
                && I2WAPI.isStreamHelperActive(context, this)) {
            int first = positionManager.getFirstVisiblePosition();
            int last = positionManager.getLastVisiblePosition();
            // shut down invisible
            I2WAPI.stopInvisibleStreamViews(context, helperKey, first, last);
            // fire up visible
            List<InstreamADView> viewList = I2WAPI.getVisibleStreamView(context, helperKey, first, last);

            if (viewList != null && !paused) {
                boolean showed = false;
                for (InstreamADView adView : viewList) {
                    if (adView.isCandidate() ) {
                        // reveal visible
                        if (!showed) {
                            // reveal the candidate
                            showed = true;
                            adView.reveal();
                        } else {
                            // engage the remaining
                            adView.engage();
                        }
                    } else {
                        // reveal if first time
                        adView.reveal();
                    }
                    adView.checkVisibility();
                }
            }
        }
    }

    @Override
    public void onADLoaded(String key, Object ad, final RequestInfo request) {
        final ADProfile profile = (ADProfile) ad;
        if (handler == null || helperKey == null || key == null) {
            processing = false;
            return;
        }

        if ( !helperKey.equals(key)) {
            processing = false;
            if (debugLogging) {
                Logger.debug(this + " mHelperKey["+helperKey+"] not equals["+key+"]");
            }
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                addLoadedAD(request, profile);
                processing = false;
            }
        });
    }

    @Override
    public void onFailed(Object profile, int errorCode) {
        processing = false;
        if (debugLogging) {
            Logger.debug(this + " onFailed");
        }
    }

    public int getItemViewType(int position){
        if (adServing && context != null) {
            return I2WAPI.getItemViewType(context, helperKey, position);
        }
        return -1;
    }

    /**
     * Does nothing when setup found no key or after release.
     */
    public void setActive() {
        if (context != null && placements != null) {
            I2WAPI.setActivePlacement(context, placements);
            I2WAPI.setActiveStreamHelper(context, this);
        }
    }

    public void setListener(ADListener listener) {
        this.listener = listener;
    }

    public void checkIdle() {
        if (isNotServable()) {
            return;
        }

        updateVisibleViews();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (isNotServable()) {
            return;
        }

        if (visibleItemCount > 0) {
            positionManager.setFirstVisiblePosition(firstVisibleItem);
            positionManager.setLastVisiblePosition(firstVisibleItem + visibleItemCount - 1);
        } else {
            positionManager.setFirstVisiblePosition(positionManager.getLastVisiblePosition() - 1);
        }

        // While idle a full update runs; while scrolling only visibility checks run, and none
        // while paused.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            updateVisibleViews();
        } else if(!paused) {
            List<InstreamADView> viewList = I2WAPI.getVisibleStreamView(context, helperKey,
                    positionManager.getFirstVisiblePosition(),
                    positionManager.getLastVisiblePosition());
            if (viewList != null) {
                for (InstreamADView adView : viewList) {
                    if (adView != null) {
                        adView.checkVisibility();
                    }
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Stored before checkIdle so updateVisibleViews sees the new state.
        this.scrollState = scrollState;
        checkIdle();
    }

    public void onRecreate(){
        if (debugLogging) {
            Logger.info(this + " onRecreate");
        }

        // Resets only the ads held by I2WAPI under this key; local added ads and positions are
        // kept.
        I2WAPI.resetStreamAd(context, helperKey);
    }

    /**
     * Unregisters, clears ads in I2WAPI, then resetState re-registers under a key freshly created
     * by the converter.
     */
    public void clearAddedAd(){
        if (debugLogging) {
            Logger.debug(this + " clearAddedAd");
        }

        if (context == null) {
            return;
        }
        I2WAPI.releaseStreamHelper(context, this);
        I2WAPI.clearAddedAd(context, helperKey);

        resetState();
    }

    /**
     * Clears only the local map; last added positions and the ad place in the position manager are
     * kept.
     */
    public void reset(){
        if (addedAds != null) {
            addedAds.clear();
        }
    }

    /**
     * True when serving is off, the helper is released or was never set up, or placements or the
     * position manager are missing.
     */
    private boolean isNotServable() {
        if (!adServing || context == null) {
            if (debugLogging) {
                Logger.debug(this + " !adServing || context == null");
            }
            return true;
        }

        if (placements == null) {
            if (debugLogging) {
                Logger.debug(this + " placements == null");
            }
            return true;
        }

        if (positionManager == null) {
            if (debugLogging) {
                Logger.debug(this + " positionManager == null");
            }
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[").append(helperKey).append("]");
        builder.append("lock[").append(processing).append("]");
        if (positionManager != null) {
            builder.append(positionManager.toString());
        }
        if (converter != null) {
            builder.append(converter.toString());
        }
        return builder.toString();
    }
}
