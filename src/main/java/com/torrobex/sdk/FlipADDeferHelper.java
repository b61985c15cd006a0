/*
 * Inserts ads into a ViewPager feed for one placement. As the pager asks getAD for pages, it
 * starts at most one profile request at a time, and only at positions aligned to the preload step.
 * A loaded profile arrives in onADLoaded, is posted to the handler, and addLoadedAd asks the app
 * through AppADListener where to insert it. The resulting FlipLayout is kept in holders under the
 * position the app returned. onPageSelected records the chosen page, and when scrolling goes idle
 * the previous ad view is paused and the one on the new page started. onStart and onStop resume or
 * pause the current view.
 */
package com.torrobex.sdk;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;

import com.torrobex.sdk.config.SdkSettings;
import com.torrobex.sdk.listener.AdLoadCallback;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.prefetch.AdManager;
import com.torrobex.sdk.prefetch.AdProfileLoader;
import com.torrobex.sdk.view.FlipLayout;
import com.torrobex.sdk.util.Logger;

public class FlipADDeferHelper
implements ViewPager.OnPageChangeListener,
AdLoadCallback {
    public interface AppADListener {
        public int onADLoaded(int position);
    }

    /**
     * Spacing between pages that may trigger a request, and part of the minimum gap between two
     * inserted ads.
     */
    private int preloadCount = 3;
    /**
     * Pages below this index never get ads.
     */
    private int firstPosition = 1;
    private Activity activity = null;
    private FlipLayout currentView = null;
    /**
     * Maps page position to its ad view; keys are the positions the app returned, not the ones
     * proposed.
     */
    private SparseArray<ADHolder> holders = null;
    private String placement = null;
    private int requestIndex = 0;
    private AdProfileLoader adLoader = null;
    /**
     * Page whose ad plays, synced only when scrolling settles; selectedPosition may run ahead of
     * it mid-scroll.
     */
    private int activePosition = -1;
    /**
     * Holds a profile that loaded before any AppADListener was set; only one is kept.
     */
    private ADProfile pendingProfile = null;
    private int selectedPosition = -1;
    private int lastAddedPosition = -1;
    private int offScreenLimit = 2;
    private Handler handler = null;
    /**
     * Keeps requests one at a time; it is cleared on load, on failure, or when a result arrives
     * after destroy.
     */
    private boolean loading = false;
    private boolean paused = false;
    private AppADListener appListener = null;
    private String sessionId = null;

    class ADHolder {
        public FlipLayout mView;
        public boolean mReady;
        public int mPosition;

        public ADHolder(FlipLayout view, int position) {
            mView = view;
            mPosition = position;
        }
    }

    public FlipADDeferHelper(Activity activity, final String placement) {
        this.activity = activity;
        this.handler = new Handler();
        this.placement = placement;
        this.currentView = null;
        this.holders = new SparseArray<ADHolder>();
        this.requestIndex = 1;

        AdManager am = AdManager.getInstance(this.activity);
        adLoader = am.getProfileLoader();

        sessionId = this.placement + "_" + String.valueOf(System.currentTimeMillis());

        pendingProfile = null;
        // With the defaults this is 1 - 3 - 1 = -3, so lastAddedPosition + preloadCount = 0 and a
        // getAD for page 1 already qualifies for a request.
        lastAddedPosition = firstPosition - preloadCount - 1;
    }

    /**
     * Holders and their views are kept. A result arriving after this clears loading and is
     * dropped.
     */
    public void destroy() {
        activity = null;
        handler = null;
        appListener = null;
    }

    public void setOffScreenPageLimit(int limit) {
        offScreenLimit = limit;
    }

    /**
     * A pending profile is inserted right away on the calling thread.
     */
    public void setAppADListener(AppADListener listener) {
        appListener = listener;
        if (pendingProfile != null) {
            addLoadedAd(pendingProfile);
            pendingProfile = null;
        }
    }

    synchronized private void addLoadedAd(final ADProfile profile) {
        // Puts the ad past the off-screen pages and past the previous ad. With selected 0, limit 2
        // and lastAdded -3, the target is max(3, 0) + 1 = 4.
        int target = Math.max(selectedPosition + offScreenLimit + 1, lastAddedPosition + preloadCount) + 1;
        // An insertion posted before destroy finds no listener and adds nothing.
        if (appListener == null) {
            return;
        }
        // The app answers with the real position, or -1 to refuse. On -1 nothing is stored, but
        // loading still clears and requestIndex still advances.
        int returnPosition = appListener.onADLoaded(target);

        if (SdkSettings.isDevelop) {
            Logger.warn(String.format(
                    "[AD_Ready] targetPos(%d), finalPos(%d) mActivePos(%d) mLastAddPos(%d)",
                    target, returnPosition, activePosition, lastAddedPosition));
        }

        if (returnPosition != -1) {
            lastAddedPosition = returnPosition;
            FlipLayout flipView = new FlipLayout(activity);
            flipView.show(profile, requestIndex, placement);
            holders.put(lastAddedPosition, new ADHolder(flipView, lastAddedPosition));
            // An ad that lands on the page already active starts playing immediately unless
            // paused.
            if (activePosition == returnPosition && paused == false) {
                flipView.resume();
                flipView.startAd();
            }
        }

        loading = false;
        requestIndex++;
    }

    public void setActive() {
        AdManager am = AdManager.getInstance(this.activity);
        am.setActivePlacement(placement);
    }

    private void requestNextAd() {
        adLoader.requestProfile(sessionId, placement, requestIndex, this, null);
    }

    public void onStart() {
        paused = false;
        // Playback resumes only if the active page holds an ad.
        if (isFlipAd(activePosition) == true && currentView != null) {
            currentView.resume();
            currentView.startAd();
        }
    }

    public void onStop() {
        paused = true;
        if (currentView != null) {
            currentView.pause();
            currentView.stopAd();
        }
    }

    public boolean isFlipAd(int position) {
        ADHolder holder = holders.get(position);
        if (holder != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for any page without an ad, and that call may also start the next request.
     */
    synchronized public FlipLayout getAD(int position) {
        if (position < firstPosition || activity == null) {
            return null;
        }

        ADHolder holder = holders.get(position);
        if (holder == null) {
            // see if preload
            if (loading == false && position >= (lastAddedPosition + preloadCount)) {
                // Only pages where (position - 1) % 3 == 0, such as 1, 4 and 7, start a request;
                // page 5 returns null without requesting.
                if (((position - firstPosition) % preloadCount) != 0) {
                    return null;
                }

                AdManager am = AdManager.getInstance(this.activity);
                if (am.isPlacementBlocked(placement) == true) {
                    return null;
                }
                am.recordRequest(placement, requestIndex);
                loading = true;
                requestNextAd();
            }

            return null;
        } else {
            // Only the active page becomes current and starts playback; neighbours built
            // off-screen stay idle.
            if (activePosition == position) {
                currentView = holder.mView;
                if (paused == false) {
                    currentView.resume();
                    currentView.startAd();
                }
            }
            return holder.mView;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Acting only when scrolling is idle keeps pages passed during a fling from starting
        // playback.
        if (state != ViewPager.SCROLL_STATE_IDLE) {
            return;
        }

        synchronized (this) {
            if (selectedPosition != activePosition) {
                if (SdkSettings.isDevelop) {
                    Logger.warn(String.format(
                            "Perform sync [%d] -> [%d]",
                            activePosition, selectedPosition));
                }

                if (currentView != null) {
                    currentView.pause();
                    currentView.stopAd();
                    currentView = null;
                }

                ADHolder holder = holders.get(selectedPosition);
                if (holder != null) {
                    currentView = holder.mView;
                    if (paused == false) {
                        holder.mView.resume();
                        holder.mView.startAd();
                    }
                }

                activePosition = selectedPosition;
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Only records the page; the switch of playing view waits for the idle state.
        selectedPosition = position;
    }

    @Override
    public void onADLoaded(String adProvider, final ADProfile profile) {
        // A null handler means destroy has run, so the profile is dropped.
        if (handler == null) {
            loading = false;
            return;
        }

        if (appListener == null) {
            pendingProfile = profile;
        } else {
            // Posting runs the insertion on the thread that created the handler in the
            // constructor.
            handler.post(new Runnable() {
                public void run() {
                    addLoadedAd(profile);
                }
            });
        }
    }

    @Override
    public void onFailed(ADProfile profile, int reason) {
        // Clearing the flag lets the next qualifying getAD request again; requestIndex is not
        // advanced.
        loading = false;
    }
}
