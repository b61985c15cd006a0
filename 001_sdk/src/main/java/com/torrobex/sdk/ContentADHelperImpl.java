package com.torrobex.sdk;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;

import com.torrobex.sdk.config.SdkSettings;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.prefetch.AdManager;
import com.torrobex.sdk.prefetch.AdProfileLoader;
import com.torrobex.sdk.view.ContentLayout;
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
        public ContentLayout mView;
        public boolean mIsStart;
        public boolean mReady;
        public StreamHelper.TransientProperties mProps = null;
        public int mPosition;

        public ADHolder(ContentLayout view, final StreamHelper.TransientProperties props, final int position) {
            mView = view;
            mProps = props;
            mPosition = position;
            mReady = false;
        }

        public void destroy() {
            if (mView != null) {
                mView.release();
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
            ((ADHolder)holders.get(key)).destroy();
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
        return requestAD(index, -1);
    }

    synchronized public View requestAD(int index, int position) {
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
                ContentLayout cv = new ContentLayout(activity);
                StreamHelper.TransientProperties props = new StreamHelper.TransientProperties(sessionId, index, adFormat);
                cv.bind(placement, sessionId, profile, props);
                // position is -1 when the one-argument requestAD is used.
                cv.setPosition(position);
                holder = new ADHolder(cv, props, index);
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
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only the old page is stopped here; start must be called to start the newly selected one.
        if (currentPosition != -1) {
            stopHolder(currentPosition);
        }

        currentPosition = position;
    }

    synchronized private void startHolder(int position) {
        ADHolder holder = holders.get(position);

        // mIsStart keeps start and stop logs paired, so repeated starts or stops on one holder log
        // only once.
        if (holder == null || holder.mIsStart == true) {
            return;
        }
        holder.mView.logStart();
        holder.mView.logShow();
        holder.mIsStart = true;
    }

    synchronized private void stopHolder(int position) {
        ADHolder holder = holders.get(position);

        if (holder == null || holder.mIsStart == false) {
            return;
        }
        holder.mView.logStop();
        holder.mView.logHide();
        holder.mIsStart = false;
    }
}
