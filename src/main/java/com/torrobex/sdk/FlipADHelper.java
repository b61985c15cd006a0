package com.torrobex.sdk;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.torrobex.sdk.config.SdkSettings;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.prefetch.AdManager;
import com.torrobex.sdk.prefetch.AdProfileLoader;
import com.torrobex.sdk.view.FlipLayout;
import com.torrobex.sdk.util.Logger;

/**
 * Helper that creates and drives flip ADs shown inside a ViewPager.
 */
public class FlipADHelper implements OnPageChangeListener {
    /**
     * The holder of the AD.
     */
    class ADHolder {
        /**
         * mReady turns true once a profile is shown in mView. Revisiting the page then resumes the
         * view instead of consuming another profile.
         */
        public int mPosition;
        public FlipLayout mView;
        public boolean mReady;
        public ADHolder(FlipLayout view, int position) {
            mView = view;
            mPosition = position;
            mReady = false;
        }
    }
    
    // host activity
    private Activity activity = null;
    
    // current AD instance
    private FlipLayout currentAd = null;
    
    // ADs
    private SparseArray<ADHolder> holders = null;
    
    // placement id for this helper
    private String placementId = null;
    
    // request token
    private int requestSeq = 0;

    // token of the request that loadAd queued
    private int loadSeq = 0;
    
    // profile loader
    private AdProfileLoader adLoader = null;
    
    // position synced
    private int syncedPosition = -1;
    
    // pending profile
    private ADProfile pendingProfile = null;
    
    // current position
    private int currentPosition = -1;
    
    // ui handler
    private Handler handler = null;
    
    // requested positions
    private SparseBooleanArray requestedPositions = new SparseBooleanArray();
    
    /**
     * Constructor of the flip AD helper.
     * @param act host activity
     * @param pid placement id of this helper
     */
    public FlipADHelper(Activity act, String pid) {
        activity = act;
        handler = new Handler();
        placementId = pid;
        currentAd = null;
        holders = new SparseArray<ADHolder>();
        // Tokens start at 1. requestAD passes the current value and then increments, so after the
        // first request requestSeq - 1 is the last token issued.
        requestSeq = 1;
        adLoader = AdManager.getInstance(activity).getProfileLoader();
        pendingProfile = null;
    }
    
    /**
     * Destroy this helper.
     */
    public void destroy() {
        // A queued load and the request in flight end with the helper.
        if (handler != null) {
            handler.removeCallbacks(loadRunnable);
        }
        releaseAd();
        activity = null;
        handler = null;
    }
    
    /**
     * Set this helper into active state.
     */
    public void setActive() {
        AdManager.getInstance(activity).setActivePlacement(placementId);
        loadAd();
    }
    
    /******************** Ad load logic ********************/
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            loadAd();
        }
    };
    private void loadAd() {
        loadSeq = requestSeq;
        adLoader.requestProfileAsync(placementId, loadSeq, new AdProfileLoader.ProfileListener() {
            @Override
            public void onReady(ADProfile profile) {
                // Guarded by the helper lock, which the synchronized consume() also holds.
                synchronized (FlipADHelper.this) {
                    pendingProfile = profile;
                }
            }
            
            @Override
            public void onFailed() {
                if (SdkSettings.isDevelop) {
                    Logger.warn(String.format(
                            "Failed to request flip ad for placement : %s",
                            placementId));
                }
                // retry shortly while the helper is still alive
                if (handler != null) {
                    // Retries every 250 ms until destroy() clears the handler.
                    handler.postDelayed(loadRunnable, 250);
                }
            }
        }, null);
    }
    private void releaseAd() {
        // Cancels with the same placement and token that loadAd passed.
        adLoader.cancelRequest(placementId, loadSeq);
    }
    
    /**
     * Get an AD view instance for the given position.
     * @param position insert position
     * @return null for no ad, otherwise the view
     */
    public synchronized FlipLayout requestAD(int position) {
        try {
            // Each position notifies the manager and takes a token only once. Later calls for that
            // position skip the blocked check and only build a fresh view.
            if (placementId != null &&
                    false == requestedPositions.get(position)) {
                if (AdManager.getInstance(activity).isPlacementBlocked(placementId)) {
                    return null;
                }
                AdManager.getInstance(activity).recordRequest(placementId, requestSeq++);
                requestedPositions.put(position, true);
            }
            FlipLayout view = new FlipLayout(activity);
            // A repeat call replaces the holder at this position, and the new holder starts with
            // mReady false.
            holders.put(position, new ADHolder(view, position));
            return view;
        } catch (Exception e) {
            if (SdkSettings.isDevelop) {
                Logger.error(e);
            }
            return null;
        }
    }
    
    /**
     * Take the pending profile, if valid, and schedule the next load.
     * @return profile
     */
    public synchronized ADProfile consume() {
        // After destroy nothing is handed out.
        if (pendingProfile == null || handler == null) {
            return null;
        }
        
        // check if is valid or not
        if (!pendingProfile.isValid(AdManager.getInstance(activity).getRuntimeState())) {
            pendingProfile = null;
            // An invalid profile is dropped and a new load is scheduled. The valid path below also
            // schedules one after handing the profile out.
            handler.postDelayed(loadRunnable, 500);
            return null;
        }
        
        ADProfile consumed = pendingProfile;
        pendingProfile = null;
        handler.postDelayed(loadRunnable, 500);
        return consumed;
    }
    
    /**
     * The host activity is going to start
     */
    public void onStart() {
        if (currentAd != null) {
            currentAd.resume();
            currentAd.startAd();
        }
        
        if (pendingProfile == null && handler != null) {
            // Removing first keeps only one queued load if onStart runs again.
            handler.removeCallbacks(loadRunnable);
            handler.postDelayed(loadRunnable, 250);
        }
    }
    
    /**
     * The host activity is going to stop
     */
    public void onStop() {
        if (currentAd != null) {
            currentAd.pause();
            currentAd.stopAd();
        }
        
        // Queued loads are removed before cancelling, so none re-requests after the cancel.
        if (handler != null) {
            handler.removeCallbacks(loadRunnable);
        }
        releaseAd();
    }
    
    /**************************** CALLBACKS FOR THE VIEW PAGER***************************/
    @Override
    public void onPageScrollStateChanged(int state) {
        switch (state) {
        case ViewPager.SCROLL_STATE_IDLE:
            synchronized (FlipADHelper.this) {
                // Syncing runs only once scrolling settles, so pages passed during a fast swipe
                // never start an ad.
                if (this.currentPosition != syncedPosition) {
                    Logger.warn(String.format(
                            "Perform sync [%d] -> [%d]",
                            syncedPosition, currentPosition));
                    // pause the current one
                    if (currentAd != null) {
                        currentAd.pause();
                        currentAd.stopAd();
                        currentAd = null;
                    }
                    
                    // start the one at current position
                    ADHolder holder = holders.get(currentPosition);
                    if (holder != null) {
                        if (holder.mReady) {
                            holder.mView.resume();
                            holder.mView.startAd();
                            currentAd = holder.mView;
                        } else {
                            // A busy view is left alone, but syncedPosition still advances, so
                            // this page is not retried until the user leaves and comes back.
                            if (false == holder.mView.isBusy()) {
                                ADProfile profile = consume();
                                if (profile != null) {
                                    holder.mView.show(profile,
                                            requestSeq - 1,
                                            placementId);
                                    holder.mView.resume();
                                    holder.mView.startAd();
                                    currentAd = holder.mView;
                                    holder.mReady = true;
                                } else {
                                    // With no usable profile, show gets empty arguments and mReady
                                    // stays false, so a later visit tries again.
                                    holder.mView.show(null, 0, null);
                                }
                            }
                        }
                    }
                    
                    syncedPosition = currentPosition;
                }
            }
            break;
        }
    }
    
    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
    }
    
    @Override
    public void onPageSelected(int position) {
        Logger.warn(String.format("onPageSelected [%d]", position));
        // Only records the page. The sync happens when the scroll state reaches idle.
        this.currentPosition = position;
    }
}
