/*
 * Shows one ad as a page of a splash pager. setAdArguments stores the ad in the fragment
 * arguments, and onCreateView reads them back, builds a player card, registers this page with the
 * pager callbacks and puts the player into a container with side margins. The current page
 * attaches its player at once, while other pages attach after a delay that grows with their
 * distance from it. Player events are tracked through AdManager and passed on to the pager
 * callbacks. Playback starts and stops from the fragment lifecycle and the pager listener, only
 * when this page's index equals the last position reported by onSelected.
 */
package com.torrobex.sdk.splash;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torrobex.sdk.SplashAdActivityImpl;
import com.torrobex.sdk.config.SdkSettings;
import com.torrobex.sdk.event.EventType;
import com.torrobex.sdk.layout.AdConfig;
import com.torrobex.sdk.layout.ScreenLayout;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.pager.PageCallbacks;
import com.torrobex.sdk.pager.PageView;
import com.torrobex.sdk.prefetch.AdManager;
import com.torrobex.sdk.expandable.card.CardFactory.CardEventListener;
import com.torrobex.sdk.expandable.card.AdPlayer;
import com.torrobex.sdk.expandable.card.CardFactoryRegistry;
import com.torrobex.sdk.util.Logger;

import java.lang.ref.WeakReference;

public class SplashPageFragment extends Fragment {

    /**
     * Weak so the fragment does not keep its container alive, yet can reuse it across onCreateView
     * calls while it is still reachable.
     */
    private WeakReference<RelativeLayout> layoutRef = null;

    protected AdPlayer player = null;
    protected Handler handler = null;
    protected ScreenLayout screen = null;
    protected AdConfig resources = null;
    protected ScreenLayout.AspectRatio ratio = ScreenLayout.AspectRatio.RATIO_178;

    protected ADProfile profile = null;
    protected String placement = null;
    protected String adKey = null;
    /**
     * index is this page's position in the pager, while currentIndex is the pager's current page,
     * updated by onSelected.
     */
    protected int index = 0;
    protected int currentIndex = 0;
    protected AdFormat format = AdFormat.MULTIOFFER;

    protected PageCallbacks pagerController = null;

    /**
     * At most one delayed attach is pending, because onCreateView cancels the old task before it
     * posts a new one.
     */
    private DelayedAttachTask attachTask = null;

    /**
     * handler, screen and resources are needed later by onCreateView, so they must be set here
     * first. If any step throws, the remaining fields keep their defaults and the error is logged
     * only in develop builds.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            handler = new Handler();
            screen = ScreenLayout.getInstance(activity);
            resources = AdConfig.getInstance(activity);
            ratio = screen.getRatio();
            pagerController = SplashAdActivityImpl.of(activity).getPageCallbacks();
        } catch (Exception e) {
            if (SdkSettings.isDevelop) {
                Logger.error(e);
            }
        }
    }

    public void setAdArguments(final ADProfile profile, final String placement, final int index, final AdFormat format) {
        // The timestamp keeps the key distinct between calls. For example, placement "p", time 123
        // and index 2 give "p_123_2", which trackEvent sends as the ad key.
        final String key = String.format("%s_%d_%d", placement, System.currentTimeMillis(), index);
        Bundle bundle = new Bundle();
        bundle.putParcelable("profile", profile);
        bundle.putString("placement", placement);
        bundle.putString("adkey", key);
        bundle.putInt("index", index);
        bundle.putSerializable("format", format);
        this.setArguments(bundle);
    }

    /**
     * Builds the player once per fragment. The factory is picked by the profile's own format, but
     * the card is created with this page's format, and its callbacks turn playback events into
     * tracked events.
     */
    private void initPlayer() {
        if (this.player == null) {
            this.player = CardFactoryRegistry.getFactory(this.profile.getFormat()).create(this.getActivity(), this.format, this.profile, new CardEventListener() {
                @Override
                public void onStart() {
                    trackEvent(EventType.IMPRESSION);
                }

                @Override
                public void onStop() {
                }

                @Override
                public void onClick() {
                    trackEvent(EventType.CLICK);
                }

                @Override
                public void onMute() {
                    trackEvent(EventType.MUTE);
                }

                @Override
                public void onUnmute() {
                    trackEvent(EventType.UNMUTE);
                }

                @Override
                public void onReplay() {
                    trackEvent(EventType.REPLAY);
                }

                @Override
                public void onDismiss() {
                    if (pagerController != null) {
                        pagerController.dismiss();
                    }
                }

                @Override
                public void onShow() {
                }

                @Override
                public void onHide() {
                }
            });
            this.player.setPlacementId(this.placement);
            // Positions are 1-based here and in trackEvent, so page index 0 is reported as 1.
            this.player.setPosition(this.index + 1);
            if (pagerController != null && pagerController.getVideoListener() != null) {
                this.player.addProgressListener(pagerController.getVideoListener());
            }
        }
    }

    /**
     * Returns true only when profile, placement and ad key are all present and the player has been
     * built. The page is registered with the pager before that check, so an incomplete page still
     * receives pager events.
     */
    private boolean readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            try {
                this.profile = bundle.getParcelable("profile");
                this.placement = bundle.getString("placement");
                this.adKey = bundle.getString("adkey");
                this.index = bundle.getInt("index");
                this.format = (AdFormat) bundle.getSerializable("format");
                if (pagerController != null) {
                    pagerController.registerPage(index, pagerListener);
                    currentIndex = pagerController.getCurrentPage();
                }

                if ((this.profile == null) ||
                    (this.placement == null) ||
                    (this.adKey == null)) {
                    return false;
                }
                initPlayer();
                return true;
            } catch (Exception e) {
                if (SdkSettings.isDevelop) {
                    Logger.error(e);
                }
            }
        }
        return false;
    }

    /**
     * The container fills its parent, with the same side margin on the left and the right.
     */
    private RelativeLayout createContainer() {
        final LinearLayout.LayoutParams lpBg = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lpBg.leftMargin = screen.getDimension(ScreenLayout.Dimension.SO_BODY_SIDE_MARGIN);
        lpBg.rightMargin = screen.getDimension(ScreenLayout.Dimension.SO_BODY_SIDE_MARGIN);
        RelativeLayout bg = new RelativeLayout(this.getActivity());
        bg.setLayoutParams(lpBg);
        return bg;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // A failed read is only logged and the view is still built. attachPlayer then returns
        // early because no player exists.
        if (!readArguments()) {
            if (SdkSettings.isDevelop) {
                Logger.warn("Failed to initialize splash fragment");
            }
        }

        // The earlier container is reused while the weak reference still holds it, so the player
        // is not attached twice.
        RelativeLayout bg = ((layoutRef == null) ? null : layoutRef.get());
        if (bg == null) {
            bg = createContainer();
            if (attachTask != null) {
                handler.removeCallbacks(attachTask);
            }
            attachTask = new DelayedAttachTask(bg);
            if (currentIndex != index) {
                // pages away from the current one attach their player later, 500 ms per page of distance
                long delayed = (500L * Math.abs(currentIndex - index));
                // For example, with currentIndex 1 and index 4, the player attaches after 1500 ms.
                handler.postDelayed(attachTask, delayed);
            } else {
                attachPlayer(bg);
            }
            layoutRef = new WeakReference<RelativeLayout>(bg);
        } else {
            // A view can have only one parent, so the reused container is detached before it is
            // returned for the pager to add again.
            ViewParent parent = bg.getParent();
            if ((parent != null) && ((Object) parent instanceof ViewGroup)) {
                ((ViewGroup) ((Object) parent)).removeView(bg);
            }
        }

        return bg;
    }

    class DelayedAttachTask implements Runnable {
        private RelativeLayout layout = null;

        public DelayedAttachTask(final RelativeLayout layout) {
            this.layout = layout;
        }

        @Override
        public void run() {
            // The task is skipped once the fragment has left its activity, because the player and
            // mask views need that activity.
            if ((getActivity() == null) ||
                (layout == null)) {
                return;
            }
            attachPlayer(this.layout);
        }
    }

    /**
     * The mask is added after the player so that it draws over it, since a RelativeLayout draws
     * later children on top.
     */
    private void attachPlayer(final RelativeLayout layout) {
        if (player == null) {
            return;
        }
        try {
            player.attachTo(layout);
            addMaskView(layout);
        } catch (Exception e) {
            if (SdkSettings.isDevelop) {
                Logger.error(e);
            }
        }
    }

    /**
     * Only these two aspect ratios count as wide. Every other ratio uses the centered full-body
     * mask.
     */
    private boolean isWideRatio() {
        if (ratio == ScreenLayout.AspectRatio.RATIO_167 ||
            ratio == ScreenLayout.AspectRatio.RATIO_178) {
            return true;
        }
        return false;
    }

    /**
     * The mask is sized to the body dimensions and centered horizontally. On wide ratios it is
     * also pinned to the bottom and uses the bottom nine-patch image.
     */
    private void addMaskView(final RelativeLayout bg) {
        final RelativeLayout.LayoutParams plp = new RelativeLayout.LayoutParams(
                screen.getDimension(ScreenLayout.Dimension.MO_BODY_WIDTH),
                screen.getDimension(ScreenLayout.Dimension.MO_BODY_HEIGHT));
        plp.addRule(RelativeLayout.CENTER_HORIZONTAL);

        Drawable mask = null;
        if (isWideRatio()) {
            plp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mask = resources.getDrawable("mask_bottom_.9.png");
        } else {
            mask = resources.getDrawable("bg_mask.9.png");
        }

        ImageView maskImgView = new ImageView(this.getActivity());
        maskImgView.setScaleType(ImageView.ScaleType.FIT_XY);
        maskImgView.setLayoutParams(plp);
        maskImgView.setImageDrawable(mask);
        bg.addView(maskImgView);
    }

    /**
     * Events are dropped when there is no profile. The ad id is always "*", and the position is
     * 1-based like the player's.
     */
    private void trackEvent(final EventType event) {
        if (profile == null) {
            return;
        }

        String adid = "*";

        AdManager
            .getInstance(this.getActivity())
            .trackEvent(profile.getId(), this.index+1, this.placement, this.adKey, adid, event);
        if (pagerController != null) {
            pagerController.onAdEvent(event);
        }
    }

    /**
     * Only the page the pager currently shows resumes playback, so pages that are off screen stay
     * silent.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (currentIndex == index && player != null) {
            player.start();
            player.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (index == currentIndex && player != null) {
            player.stop();
            player.hide();
        }
    }

    /**
     * Back and dismiss stop playback but return false, so they do not consume the request.
     * onPause stops playback whatever the page index.
     */
    private PageView pagerListener = new PageView() {

        @Override
        public boolean onBackPressed() {
            if (player != null) {
                player.stop();
                player.hide();
            }
            return false;
        }

        @Override
        public boolean onCloseClicked() {
            if (player != null) {
                player.stop();
                player.hide();
            }
            return false;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onPause() {
            if (player != null) {
                player.stop();
                player.hide();
            }
        }

        @Override
        public void onScrollStateChanged(int state) {
            // Playback resumes only once scrolling has settled, and only on the page that
            // onSelected last marked as current.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                if (currentIndex == index) {
                    if (player != null) {
                        player.start();
                        player.show();
                    }
                }
            }
        }

        @Override
        public void onSelected(int position) {
            // This only records the position. Playback starts when the scroll goes idle, and it
            // stops through the pager's onPause.
            currentIndex = position;
        }
    };
}
