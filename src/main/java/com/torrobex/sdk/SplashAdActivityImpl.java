/*
 * Builds and drives a full-screen pager of ad pages for a host activity. onCreate takes the
 * profiles and placements from saved state or from the intent, builds the views, and wires the
 * pager, its page indicator and the close button to one shared set of state. Pages register
 * through pageCallbacks into fragments, keyed by index. A swipe records the selected index at once
 * but commits currentIndex only when scrolling settles, pausing the old page and telling every
 * page. A handler reposts the auto-advance every three seconds until it reaches the last page or a
 * video page, and close() runs at most once, reporting to the tracker and the listener before
 * finishing.
 */
package com.torrobex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.SparseArray;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.torrobex.sdk.config.SdkSettings;
import com.torrobex.sdk.event.EventType;
import com.torrobex.sdk.expandable.card.ProgressListener;
import com.torrobex.sdk.view.PageIndicator;
import com.torrobex.sdk.layout.AdConfig;
import com.torrobex.sdk.layout.ScreenLayout;
import com.torrobex.sdk.layout.ScreenLayout.AspectRatio;
import com.torrobex.sdk.layout.ScreenLayout.Dimension;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.pager.PageCallbacks;
import com.torrobex.sdk.pager.PageView;
import com.torrobex.sdk.prefetch.AdManager;
import com.torrobex.sdk.prefetch.VideoPlayer;
import com.torrobex.sdk.splash.SplashPagerAdapter;
import com.torrobex.sdk.util.AdTracker;
import com.torrobex.sdk.util.Logger;
import com.torrobex.sdk.util.TextMeasure;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Hosts the swipeable splash ad pages, their page indicator, the close button and the three-second
 * auto-advance. It runs the splash (SplashAdActivity) and, through ActivityProxy, the interstitial
 * (InterstitialAdActivity), whose listener also hears of its display and its card's events.
 */
public class SplashAdActivityImpl implements SplashAdActivity.IAdActivity {
    /**
     * The constructor casts to FragmentActivity, so the host must be one. onDestroy sets it to
     * null, after which dismiss does nothing and getInterstitial returns null.
     */
    private FragmentActivity activity = null;
    private ViewGroup rootLayout;
    private SplashViewPager viewPager;
    private PageIndicator pageIndicator;
    /**
     * Index of the page the pager last reported as selected; while a swipe is still settling it
     * runs ahead of currentIndex.
     */
    private int selectedIndex = 0;
    private SplashPagerAdapter pagerAdapter;
    private ArrayList<ADProfile> profiles;
    private Surface surface = null;
    private String placements[] = null;
    private AdFormat format = AdFormat.MULTIOFFER;

    private ImageButton backButton = null;
    private ImageButton closeButton = null;
    private VideoPlayer videoPlayer = null;
    /**
     * Pages keyed by their pager index, filled as each page calls registerPage; an index with no
     * page gives null, so every use checks first.
     */
    private SparseArray<PageView> fragments = new SparseArray<PageView>();
    /**
     * Set when onCreate restored this class's state, so the next onStart skips scheduling the
     * auto-advance once.
     */
    private boolean restoredFromState = false;
    private boolean finished = false;
    /**
     * True when the close button floats over the pager instead of sitting in the top bar; only
     * then is it hidden during scrolling.
     */
    private boolean closeInsideBody = false;
    /**
     * Index of the page treated as current for back, close, start, pause and auto-advance; it
     * changes only when a scroll comes to rest.
     */
    private int currentIndex = 0;
    private Handler handler = new Handler();

    /**
     * Weak keys let a finished activity be collected without an explicit removal; of() then finds
     * nothing.
     */
    private static Map<Activity, SplashAdActivityImpl> hosts = new WeakHashMap<Activity, SplashAdActivityImpl>();

    /**
     * The impl of a host activity; its pages ask for it as they attach.
     */
    public static SplashAdActivityImpl of(Activity activity) {
        return hosts.get(activity);
    }

    public SplashAdActivityImpl(Activity activity) {
        // Throws ClassCastException unless the host is a FragmentActivity, whose support fragment
        // manager the pager adapter uses.
        this.activity = (FragmentActivity) activity;
        hosts.put(activity, this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // The created flag tells restoreState that the other keys are present. Profiles and
        // placements are saved together, and only when profiles were loaded.
        savedState.putBoolean("created", true);
        savedState.putInt("active_index", currentIndex);
        if (profiles != null) {
            savedState.putParcelableArrayList("profiles", profiles);
            savedState.putStringArray("placements", placements);
        }
    }

    private void restoreState(Bundle savedState) {
        if (savedState == null) {
            return;
        }

        // A bundle without the flag leaves the intent as the source of profiles and placements.
        if (savedState.getBoolean("created")) {
            restoredFromState = true;
            currentIndex = savedState.getInt("active_index");
            profiles = savedState.getParcelableArrayList("profiles");
            placements = savedState.getStringArray("placements");
            // Both indexes start equal, so the first settled scroll does not see a pending page
            // change.
            selectedIndex = currentIndex;
        }

        // Only this class's keys are consumed; the views' and the pager's saved state stays for the
        // activity to restore.
        for (String key : new String[] {"created", "active_index", "profiles", "placements"}) {
            savedState.remove(key);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before buildLayout calls setContentView, or the
        // request throws.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        restoreState(savedInstanceState);

        videoPlayer = AdManager.getInstance(activity).getVideoPlayer();
        // Only when nothing was restored: the intent's extras must then hold the PROFILES list,
        // since buildLayout reads its size.
        if (profiles == null) {
            Bundle data = activity.getIntent().getExtras();
            profiles = data.getParcelableArrayList("PROFILES");
            placements = data.getStringArray("PLACEMENTS");
        }
        // a single offer shows its card in the splash format
        if (activity.getIntent().hasExtra("FORMAT")) {
            format = (AdFormat) activity.getIntent().getSerializableExtra("FORMAT");
        }

        int width = activity.getIntent().getIntExtra("WIDTH", 0);
        int height = activity.getIntent().getIntExtra("HEIGHT", 0);
        // The window is resized only when both extras are positive; e.g. WIDTH 600 with no HEIGHT
        // (default 0) keeps the window's own layout.
        if (width > 0 && height > 0) {
            activity.getWindow().setLayout(width, height);
        }

        final ScreenLayout screenLayout = ScreenLayout.getInstance(activity);
        final AdConfig adConfig = AdConfig.getInstance(activity);
        buildLayout(screenLayout, adConfig);
        // Comes after buildLayout, so the interstitial is told only once the content view is set.
        InterstitialAdImpl interstitial = getInterstitial();
        if (interstitial != null) {
            interstitial.onDisplayed(this);
        }
    }

    /**
     * The interstitial shown here, when the full-screen ad's listener is one.
     */
    private InterstitialAdImpl getInterstitial() {
        // Null once onDestroy has cleared the activity, and whenever the listener is not an
        // InterstitialAdImpl.
        SplashAD.SplashAdListener listener = activity == null ? null
                : AdManager.getInstance(activity).getSplashListener();
        return listener instanceof InterstitialAdImpl ? (InterstitialAdImpl) listener : null;
    }

    @Override
    public void onBackPressed() {
        // The current page gets the first chance at Back; a true result means it consumed the
        // press, and the host stays open.
        PageView pageView = fragments.get(currentIndex);

        if (pageView != null) {
            try {
                if (pageView.onBackPressed()) {
                    return;
                }
            } catch (Exception e) {
                if (SdkSettings.isDevelop) {
                    Logger.error(e);
                }
            }
        }

        close();
    }

    @Override
    public void onStart() {
        // The first start after a restore does not schedule the auto-advance. Later starts, and
        // every start of a fresh host, do, replacing any pending run.
        if (restoredFromState) {
            restoredFromState = false;
        } else {
            scheduleAutoSlide();
        }
        if (fragments.get(currentIndex) != null) {
            fragments.get(currentIndex).onStart();
        }
    }

    @Override
    public void onPause() {
        if (fragments.get(currentIndex) != null) {
            fragments.get(currentIndex).onPause();
        }
        I2WAPI.onActivityPause(activity.getApplicationContext());
    }

    @Override
    public void onResume() {
        I2WAPI.onActivityResume(activity.getApplicationContext());

    }

    /**
     * The pages stopped on pause; a stopped, reconfigured or newly started host changes nothing
     * more.
     */
    public void onStop() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onNewIntent(Intent intent) {
    }

    private void buildLayout(final ScreenLayout screenLayout, final AdConfig adConfig) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rootLayout = new RelativeLayout(activity);
        rootLayout.setBackgroundColor(Color.BLACK);
        rootLayout.setPadding(0, 0, 0, 0);
        rootLayout.setLayoutParams(params);

        // Create top bar if supported
        ViewGroup topbar = buildTopBar(screenLayout, adConfig);

        // Setup close button
        params = new LayoutParams(screenLayout.getDimension(Dimension.MO_CLOSE_BUTTON_SIZE),
                screenLayout.getDimension(Dimension.MO_CLOSE_BUTTON_SIZE));
        // One button serves both places: inside the top bar when one exists, otherwise directly in
        // the root over the pager.
        closeButton = new ImageButton(activity);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        closeButton.setPadding(0, 0, 0, 0);
        closeButton.setLayoutParams(params);
        closeButton.setImageDrawable(adConfig.getDrawable("btn_close_nm.png"));
        closeButton.setOnTouchListener(TextMeasure.createTouchListener(
                adConfig.getDrawable("btn_close_at.png"), adConfig.getDrawable("btn_close_nm.png")));
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as Back: the current page may consume the click; otherwise, or if it
                // throws, the host closes.
                if (fragments != null && fragments.get(currentIndex) != null) {
                    try {
                        if (fragments.get(currentIndex).onCloseClicked()) {
                            return;
                        }
                    } catch (Exception e) {
                        if (SdkSettings.isDevelop) {
                            Logger.error(e);
                        }
                    }
                }

                close();
            }
        });
        // These params are already set on the button, so the rules added here apply when it is
        // attached. RelativeLayout rules work in the top bar because the bar is a RelativeLayout
        // too.
        if (topbar != null) {
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            topbar.addView(closeButton);
        } else {
            // Without a top bar the button takes the same top margin as the pager below and the
            // body's side margin on the right.
            params.topMargin = screenLayout.getDimension(Dimension.MO_TITLE_MARGIN_TOP);
            params.rightMargin = screenLayout.getDimension(Dimension.MO_BODY_SIDE_MARGIN);

            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        // Setup page indicator
        params = new LayoutParams(LayoutParams.MATCH_PARENT, screenLayout.getDimension(Dimension.MO_PAGE_INDEX_HEIGHT));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.leftMargin = screenLayout.getDimension(Dimension.MO_BODY_SIDE_MARGIN);
        params.rightMargin = screenLayout.getDimension(Dimension.MO_BODY_SIDE_MARGIN);
        RelativeLayout pageIndexLayout = new RelativeLayout(activity);
        pageIndexLayout.setLayoutParams(params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, screenLayout.getDimension(Dimension.MO_PAGE_INDEX_ICON_SIZE));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        pageIndicator = new PageIndicator(activity);
        pageIndicator.setLayoutParams(params);
        // Initialized from the profile count, then set again below to the adapter's count once the
        // adapter exists.
        pageIndicator.initialize(profiles.size(), adConfig, screenLayout);
        pageIndexLayout.addView(pageIndicator);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, screenLayout.getDimension(Dimension.MO_BODY_HEIGHT));
        if (topbar == null) {
            params.topMargin = screenLayout.getDimension(Dimension.MO_TITLE_MARGIN_TOP);
        } else {
            // Below the top bar (id 1281)
            params.addRule(RelativeLayout.BELOW, 1281);
        }
        // A ViewPager backed by a fragment adapter needs a view id, because the adapter attaches
        // its fragments to that container.
        viewPager = new SplashViewPager(activity, pageCallbacks);
        viewPager.setId(1282);
        viewPager.setLayoutParams(params);
        pagerAdapter = new SplashPagerAdapter(activity.getSupportFragmentManager(), pageCallbacks, profiles, placements);
        // The adapter's position starts at 0 even after a restore; the scroll listener updates it
        // as scrolls settle.
        pagerAdapter.currentPosition = 0;
        pagerAdapter.format = format;
        viewPager.setAdapter(pagerAdapter);
        // Keeps two pages on each side of the current one alive, so neighbouring pages are not
        // destroyed as the user swipes.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setOnPageChangeListener(pageChangeListener);
        pageIndicator.setPageCount(pagerAdapter.getCount());

        // Add order is draw order: the floating close button and the indicator come after the
        // pager, so they are drawn over it.
        if (topbar != null) {
            rootLayout.addView(topbar);
        }
        rootLayout.addView(viewPager);
        if (topbar == null) {
            closeInsideBody = true;
            rootLayout.addView(closeButton);
        }
        rootLayout.addView(pageIndexLayout);
        activity.setContentView(rootLayout);
    }

    private ViewGroup buildTopBar(final ScreenLayout screenLayout, final AdConfig adConfig) {
        // RATIO_16 and RATIO_15 get no top bar. Any other ratio gets one, with the 167 artwork for
        // RATIO_167 and the 178 artwork for every other ratio.
        if (AspectRatio.RATIO_16 != screenLayout.getRatio()
        && AspectRatio.RATIO_15 != screenLayout.getRatio()) {

            // Create topbar
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, screenLayout.getDimension(Dimension.MO_TITLE_HEIGHT));
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.leftMargin = screenLayout.getDimension(Dimension.MO_BODY_SIDE_MARGIN);
            params.rightMargin = screenLayout.getDimension(Dimension.MO_BODY_SIDE_MARGIN);
            params.topMargin = screenLayout.getDimension(Dimension.MO_TITLE_MARGIN_TOP);
            RelativeLayout topBar = new RelativeLayout(activity);
            // buildLayout places the pager BELOW this id.
            topBar.setId(1281);
            topBar.setLayoutParams(params);
            if (AspectRatio.RATIO_167 == screenLayout.getRatio()) {
                topBar.setBackgroundDrawable(adConfig.getDrawable("topbar167.png"));
            } else {
                topBar.setBackgroundDrawable(adConfig.getDrawable("topbar178.png"));
            }

            // Create mask for top bar
            params = new LayoutParams(screenLayout.getDimension(Dimension.MO_BODY_WIDTH),
                    screenLayout.getDimension(Dimension.MO_TITLE_HEIGHT));
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // The mask spans the body width, centered, over the bar's full height.
            ImageView mask = new ImageView(activity);
            mask.setImageDrawable(adConfig.getDrawable("mask_top_.9.png"));
            mask.setScaleType(ScaleType.FIT_XY);
            mask.setLayoutParams(params);
            topBar.addView(mask);

            return topBar;
        }

        return null;
    }

    private OnPageChangeListener pageChangeListener = new OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
            // A swipe is committed only once scrolling is idle. E.g. swiping from page 0 to 1:
            // onPageSelected(1) sets selectedIndex to 1. At idle, currentIndex 0 differs, so page
            // 0 is paused, currentIndex and the adapter become 1, and every page hears
            // onSelected(1).
            if (state == ViewPager.SCROLL_STATE_IDLE && currentIndex != selectedIndex) {
                if (fragments.get(currentIndex) != null) {
                    fragments.get(currentIndex).onPause();
                }

                pagerAdapter.currentPosition = selectedIndex;
                currentIndex = selectedIndex;
                // Every registered page hears of the selection, whatever its key.
                for (int i = 0; i < fragments.size(); ++i) {
                    PageView view = fragments.valueAt(i);
                    try {
                        view.onSelected(currentIndex);
                    } catch (Exception e) {
                        if (SdkSettings.isDevelop) {
                            Logger.error(e);
                        }
                    }
                }
            }
            // A floating close button is hidden while the pager is dragging or settling, and shown
            // again at rest.
            if (closeInsideBody) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    closeButton.setVisibility(View.VISIBLE);
                } else {
                    closeButton.setVisibility(View.GONE);
                }
            }

            // Every registered page hears every state, whether or not a change was committed; one
            // page's exception is logged and does not stop the rest.
            for (int i = 0; i < fragments.size(); ++i) {
                PageView view = fragments.valueAt(i);
                try {
                    view.onScrollStateChanged(state);
                } catch (Exception e) {
                    if (SdkSettings.isDevelop) {
                        Logger.error(e);
                    }
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The indicator moves at once, ahead of the committed index.
            selectedIndex = position;
            pageIndicator.setSelected(selectedIndex);
        }
    };

    private PageCallbacks pageCallbacks = new PageCallbacks() {
        @Override
        public void onPause() {
            // A pausing page cancels the pending auto-advance. onResume does not restart it; only
            // a later onStart or a completed advance schedules it again.
            cancelAutoSlide();
        }

        @Override
        public void onResume() {
        }

        @Override
        public void dismiss() {
            // Ignored once onDestroy has cleared the activity.
            if (activity != null) {
                close();
            }
        }

        @Override
        public int getCurrentPage() {
            return currentIndex;
        }

        @Override
        public void onAdEvent(EventType event) {
            InterstitialAdImpl interstitial = getInterstitial();
            if (interstitial != null) {
                interstitial.onAdEvent(event);
            }
        }

        @Override
        public ProgressListener getVideoListener() {
            InterstitialAdImpl interstitial = getInterstitial();
            return interstitial == null ? null : interstitial.getVideoListener();
        }

        @Override
        public void registerPage(int index, PageView page) {
            // A later page at the same index replaces the earlier one; entries are never removed
            // here.
            fragments.put(index, page);
        }
    };

    private void close() {
        // Runs at most once, whichever path reaches it: Back, the button, or a page's dismiss.
        if (finished) {
            return;
        }
        finished = true;

        // Reports only the first placement, so placements must hold at least one entry.
        AdTracker.trackAdClosed(activity, profiles, placements[0]);
        SplashAD.SplashAdListener listener = AdManager.getInstance(activity).getSplashListener();
        if (listener != null) {
            // The listener hears onClosed before the activity finishes.
            listener.onClosed();
        }

        activity.finish();
    }

    public PageCallbacks getPageCallbacks() {
        return pageCallbacks;
    }

    private Runnable autoSlideTask = new Runnable() {
        @Override
        public void run() {
            // Ends the chain when there is nothing to page through.
            if (viewPager == null || pagerAdapter == null || pagerAdapter.getCount() == 0) {
                return;
            }

            // Stops at the last page. E.g. with 3 pages: at 0 it moves to 1, three seconds later
            // to 2, and the next run finds index 2 equal to 3-1 and posts nothing more.
            if (currentIndex == pagerAdapter.getCount()-1) {
                return;
            }

            // A video page ends the chain without rescheduling.
            if (ADProfile.Format.isVideo(profiles.get(currentIndex).getFormat())) {
                return;
            }

            // The next run reads currentIndex, which the scroll listener updates once this
            // animated scroll settles.
            viewPager.setSwipeSpeed(250);
            viewPager.setCurrentItem(currentIndex + 1,
                    true);

            scheduleAutoSlide();
        }
    };

    private void scheduleAutoSlide() {
        if (handler != null) {
            // Removing first keeps at most one run pending, so repeated calls restart the
            // three-second wait instead of stacking advances.
            handler.removeCallbacks(autoSlideTask);
            handler.postDelayed(autoSlideTask, 3000L);
        }
    }

    private void cancelAutoSlide() {
        if (handler != null) {
            handler.removeCallbacks(autoSlideTask);
        }
    }

    @Override
    public void onDestroy() {
        // The activity reference is dropped, and so is a pending auto-slide.
        cancelAutoSlide();
        activity = null;
    }
}
