package com.torrobex.sdk;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;

import com.torrobex.sdk.config.SdkSettings;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.prefetch.AdManager;
import com.torrobex.sdk.prefetch.AdProfileLoader;
import com.torrobex.sdk.util.Logger;

/**
 * Supplies one content ad view per ViewPager page index. It logs start and show, then stop and
 * hide, as pages change.
 */
public class ContentADHelperImpl implements ViewPager.OnPageChangeListener {
    private Activity activity = null;
    private SparseArray<ADHolder> holders = null;
    private String placement = null;
    private int adFormat = 0;
    private AdProfileLoader adLoader = null;
    private int currentPosition = -1;
    private String sessionId = null;

    class ADHolder {
        public ContentViewImpl mView;
        public boolean mIsStart;
        public boolean mAutoPlay;
        public boolean mReady;
        public StreamHelper.TransientProperties mProps = null;
        public int mPosition;

        public ADHolder(ContentViewImpl view, final StreamHelper.TransientProperties props, final int position,
                final boolean autoPlay) {
            mView = view;
            mAutoPlay = autoPlay;
            mProps = props;
            mPosition = position;
            mReady = false;
        }

        public void destroy() {
            if (mView != null) {
                mView.destroy();
                mView = null;
            }
        }
    }

    public ContentADHelperImpl(Activity activity, final String placement) {
        this.activity = activity;
        this.placement = placement;
        this.holders = new SparseArray<ADHolder>();
        this.adFormat = 1;

        AdManager am = AdManager.getInstance(this.activity);
        adLoader = am.getProfileLoader();

        // The session id is the placement, "_" and the creation time in milliseconds. All ads of
        // this helper share it.
        sessionId = this.placement + "_" + String.valueOf(System.currentTimeMillis());
    }

    synchronized public void destroy() {
        // Releases every holder's view; the holders themselves stay in the map.
        int key = 0;
        for (int i = 0; i < holders.size(); i++) {
            key = holders.keyAt(i);
            if (holders.get(key) == null) {
                continue;
            }
            holders.get(key).destroy();
        }
    }

    public void setActive() {
        AdManager am = AdManager.getInstance(this.activity);
        am.setActivePlacement(placement);
    }

    /**
     * Cancels any outstanding profile request for this placement and format.
     */
    private void preloadAds() {
        adLoader.cancelRequest(placement, this.adFormat);
    }

    synchronized public View requestAD(int index) {
        return requestAD(index, true);
    }

    synchronized public View requestAD(int index, boolean autoPlay) {
        return requestAD(index, -1, autoPlay);
    }

    /**
     * The ad view for the page index, in the given card body width (-1 for the default one). With
     * autoPlay the card starts when its page is selected, else when start is called on its page.
     */
    synchronized public View requestAD(int index, int width, boolean autoPlay) {
        View view = null;
        // A cached holder is returned without a block check or a request record, so each index
        // gets at most one ad view.
        ADHolder holder = holders.get(index);

        if (holder != null) {
            return holder.mView;
        }

        try {
            AdManager am = AdManager.getInstance(this.activity);
            if (am.isPlacementBlocked(placement) == true) {
                return null;
            }

            // The request is recorded before the profile lookup, so requests that find no profile
            // are counted too.
            am.recordRequest(placement, 1);

            // This is a synchronous lookup. With no profile ready, null is returned and nothing is
            // cached, so a later call for this index tries again.
            ADProfile profile = adLoader.getProfile(placement, this.adFormat, null);
            if (profile != null) {
                ContentViewImpl cv = new ContentViewImpl(activity, null);
                StreamHelper.TransientProperties props = new StreamHelper.TransientProperties(sessionId, index, adFormat);
                cv.initProperties(sessionId, placement, profile, props, index, autoPlay);
                cv.setPosition(width);
                holder = new ADHolder(cv, props, index, autoPlay);
                holders.put(index, holder);
                view = cv;
            }
        } catch (Exception e) {
            if (SdkSettings.isDevelop) {
                Logger.error(e);
            }
        }

        return view;
    }

    public void start() {
        // Before any page is selected, this looks up index -1.
        startHolder(currentPosition);
    }

    public void stop() {
        stopHolder(currentPosition);
        preloadAds();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The old page stops. The newly selected one starts here when its ad plays by itself;
        // else start must be called to start it.
        if (currentPosition != -1) {
            stopHolder(currentPosition);
        }

        currentPosition = position;
        if (holders.get(position) != null && holders.get(position).mAutoPlay) {
            startHolder(position);
        }
    }

    synchronized private void startHolder(int position) {
        ADHolder holder = holders.get(position);

        // mIsStart keeps start and stop logs paired, so repeated starts or stops on one holder log
        // only once.
        if (holder == null || holder.mIsStart == true) {
            return;
        }
        holder.mView.start();
        holder.mView.onShow();
        holder.mIsStart = true;
    }

    synchronized private void stopHolder(int position) {
        ADHolder holder = holders.get(position);

        if (holder == null || holder.mIsStart == false) {
            return;
        }
        holder.mView.stop();
        holder.mView.onHide();
        holder.mIsStart = false;
    }
}
