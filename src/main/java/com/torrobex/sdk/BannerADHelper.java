/*
 * Requests banners for one placement. requestAD hands back an empty BannerAD at once and fills it
 * on the UI thread when the profile loader reports a profile. On failure, or when a profile
 * arrives after destory, the banner stays empty. Requests are skipped on unsupported devices and
 * for placements AdManager reports as blocked, and each accepted request is recorded with a
 * running count.
 */
package com.torrobex.sdk;

import android.app.Activity;

import com.torrobex.sdk.config.SdkSettings;
import com.torrobex.sdk.prefetch.AdManager;
import com.torrobex.sdk.prefetch.AdProfileLoader;
import com.torrobex.sdk.prefetch.AdProfileLoader.ProfileListener;
import com.torrobex.sdk.prefetch.VideoPlayer;
import com.torrobex.sdk.util.DeviceUtils;
import com.torrobex.sdk.util.Logger;
import com.torrobex.sdk.model.ADProfile;

public class BannerADHelper {
    private Activity activity = null;
    private String placement = null;
    private AdProfileLoader adLoader = null;
    private VideoPlayer videoPlayer = null;
    /**
     * Decided once at construction from the device check; when false, every requestAD returns
     * null.
     */
    private boolean enabled = true;
    private BannerAD bannerAD = null;
    /**
     * Counts accepted requests for this helper; it is passed to recordRequest before being
     * incremented.
     */
    private int requestCount = 0;

    public BannerADHelper(Activity activity, final String placement) {
        this.activity = activity;
        this.placement = placement;
        AdManager am = AdManager.getInstance(this.activity);
        adLoader = am.getProfileLoader();
        videoPlayer = am.getVideoPlayer();
        enabled = !DeviceUtils.isUnsupportedDevice();
        requestCount = 0;
    }

    /**
     * Clearing the activity first means a profile that arrives later is not applied. Only the most
     * recently filled banner is destroyed here.
     */
    public void destory() {
        activity = null;
        if (bannerAD != null) {
            bannerAD.destroy();
            bannerAD = null;
        }
    }

    /**
     * Returns null when disabled, when the placement is blocked or when any exception is thrown
     * (logged only in develop); otherwise returns a banner that is still empty.
     */
    public BannerAD requestAD() {
        BannerAD ad = null;

        if (!enabled) {
            return null;
        }

        try {
            AdManager am = AdManager.getInstance(this.activity);
            if (am.isPlacementBlocked(placement) == true) {
                return null;
            }
            // Post-increment, so the first request records 0, the second 1, and so on.
            am.recordRequest(placement, requestCount++);

            final BannerAD banner = new BannerAD(activity, videoPlayer);
            // The result comes back through the listener, possibly off the main thread, which is
            // why the fill step is posted with runOnUiThread.
            adLoader.requestProfileAsync(placement, 1,
                    new ProfileListener() {
                        @Override
                        public void onReady(final ADProfile profile) {
                            if (activity == null) {
                                return;
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A banner that arrives after destory is not filled.
                                    if (banner != null && activity != null) {
                                        banner.updateView(profile, placement);
                                        // The helper keeps only the latest filled banner, and that
                                        // is the one destory will destroy.
                                        bannerAD = banner;
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailed() {
                            // On failure the returned banner stays empty and its listener is never
                            // called.
                            if (SdkSettings.isDevelop) {
                                Logger.warn(String.format(
                                        "Failed to request banner ad for placement : %s",
                                        placement));
                            }
                        }
                    }, null);

            ad = banner;
        } catch (Exception e) {
            if (SdkSettings.isDevelop) {
                Logger.error(e);
            }
        }

        return ad;
    }
}
