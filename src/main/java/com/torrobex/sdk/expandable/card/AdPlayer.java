package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrobex.sdk.layout.AdConfig;
import com.torrobex.sdk.layout.ScreenAdapter;
import com.torrobex.sdk.layout.ScreenLayout;
import com.torrobex.sdk.layout.ScreenMetrics;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.AssetType;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.prefetch.AdManager;
import com.torrobex.sdk.ui.view.widget.PlaybackButton;
import com.torrobex.sdk.util.FileCacheHelper;
import com.torrobex.sdk.util.TextMeasure;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Root of every card. A host attaches the card to a layout, then pairs start with show and stop
 * with hide; each of the four returns false when it changes nothing, so repeated calls report
 * once. Taps, starts, stops, shows and hides are passed to the host's CardEventListener.
 */
public class AdPlayer {
    private static final AtomicInteger KEY_SEQUENCE = new AtomicInteger();

    protected Activity activity = null;
    protected AdFormat adFormat = null;
    protected ADProfile profile = null;
    protected CardFactory.CardEventListener eventListener = null;
    protected Handler handler = null;

    protected ScreenLayout dimensionProvider = null;
    protected ScreenAdapter screenAdapter = null;
    protected ScreenMetrics screenMetrics = null;
    protected AdConfig imageLoader = null;

    /**
     * Owner key of this card's playback in VideoPlayer, unique for each card.
     */
    protected String adKey = null;
    /**
     * Set by the host through setPosition; the video cards pass it to VideoPlayer as the slot.
     */
    protected int position = 0;

    private RelativeLayout hostLayout = null;
    private boolean started = false;
    private boolean shown = false;
    protected boolean timersRunning = false;

    /**
     * Every tap on the card's content reports a click to the host.
     */
    protected View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (eventListener != null) {
                eventListener.onClick();
            }
        }
    };

    public AdPlayer(Activity activity, AdFormat adFormat, ADProfile profile,
            CardFactory.CardEventListener listener) {
        this.activity = activity;
        this.adFormat = adFormat;
        this.profile = profile;
        this.eventListener = listener;
        this.handler = new Handler(Looper.getMainLooper());

        this.dimensionProvider = ScreenLayout.getInstance(activity);
        this.screenAdapter = ScreenAdapter.getInstance(activity);
        this.screenMetrics = ScreenMetrics.getInstance(activity);
        this.imageLoader = AdConfig.getInstance(activity);

        this.adKey = "card" + KEY_SEQUENCE.incrementAndGet();
    }

    public void attachTo(RelativeLayout layout) {
        this.hostLayout = layout;
        addContent(layout);
    }

    /**
     * Hook where a card adds its views to the layout it is attached to.
     */
    protected void addContent(RelativeLayout layout) {
    }

    /**
     * No card keeps its placement: the cards track through their host's listener.
     */
    public void setPlacementId(String placementId) {
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * False before attachTo or while already started.
     */
    public boolean start() {
        if (hostLayout == null || started) {
            return false;
        }

        started = true;
        if (eventListener != null) {
            eventListener.onStart();
        }
        return true;
    }

    public boolean stop() {
        if (!started) {
            return false;
        }

        started = false;
        if (eventListener != null) {
            eventListener.onStop();
        }
        return true;
    }

    /**
     * Resumes the card's listeners and starts its timers.
     */
    public boolean show() {
        if (hostLayout == null || shown) {
            return false;
        }

        shown = true;
        onResume();
        startTimers();
        if (eventListener != null) {
            eventListener.onShow();
        }
        return true;
    }

    public boolean hide() {
        if (!shown) {
            return false;
        }

        shown = false;
        onPause();
        stopTimers();
        if (eventListener != null) {
            eventListener.onHide();
        }
        return true;
    }

    protected boolean isShown() {
        return shown;
    }

    protected boolean onResume() {
        return true;
    }

    protected boolean onPause() {
        return true;
    }

    /**
     * False while the timers already run, so a card started twice ticks once.
     */
    public boolean startTimers() {
        if (timersRunning) {
            return false;
        }

        timersRunning = true;
        return true;
    }

    public boolean stopTimers() {
        if (!timersRunning) {
            return false;
        }

        timersRunning = false;
        return true;
    }

    /**
     * Stops the timers and drops the handler with everything posted to it; the cards' repeating
     * tasks end when they find no handler.
     */
    public void release() {
        stopTimers();

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * The sound of the card's video, for a host with its own sound controls. A card without a
     * video has no sound: it reads as muted and ignores the call.
     */
    public void setMuted(boolean muted) {
    }

    public boolean isMuted() {
        return true;
    }

    /**
     * A host's observer of the card's video: progress ticks with the position in ms while it
     * plays, onComplete when it stops. A card without a video never calls it.
     */
    public void addProgressListener(ProgressListener listener) {
    }

    protected int getContentWidth() {
        switch (adFormat) {
            case MULTIOFFER:
                return dimensionProvider.getDimension(ScreenLayout.Dimension.MO_BODY_WIDTH);
            case SPLASH:
                return dimensionProvider.getDimension(ScreenLayout.Dimension.SO_BODY_WIDTH);
            case VIEW:
                return dimensionProvider.getDimension(ScreenLayout.Dimension.FLIP_BODY_WIDTH);
            case BANNER:
                return dimensionProvider.getDimension(ScreenLayout.Dimension.BANNER_WIDTH);
            default:
                return dimensionProvider.getDimension(ScreenLayout.Dimension.EXPANDABLE_BODY_WIDTH);
        }
    }

    /**
     * A stream card's height comes from its assets, so the base gives 0 there.
     */
    protected int getContentHeight() {
        switch (adFormat) {
            case MULTIOFFER:
                return dimensionProvider.getDimension(ScreenLayout.Dimension.MO_BODY_HEIGHT);
            case SPLASH:
                return dimensionProvider.getDimension(ScreenLayout.Dimension.SO_BODY_HEIGHT);
            case VIEW:
                return dimensionProvider.getDimension(ScreenLayout.Dimension.FLIP_BODY_HEIGHT);
            case BANNER:
                return dimensionProvider.getDimension(ScreenLayout.Dimension.BANNER_HEIGHT);
            default:
                return 0;
        }
    }

    /**
     * Draws the button in the named art, and in the pressed art while a finger is down.
     */
    protected <T extends ImageButton> T createButton(T button, String normal, String pressed,
            RelativeLayout.LayoutParams params) {
        button.setScaleType(ImageView.ScaleType.FIT_XY);
        button.setLayoutParams(params);
        button.setBackgroundDrawable(imageLoader.getDrawable(normal));
        button.setOnTouchListener(TextMeasure.createTouchListener(
                imageLoader.getDrawable(pressed), imageLoader.getDrawable(normal)));
        return button;
    }

    /**
     * A close button in the given art; a tap closes the ad as Back does.
     */
    protected PlaybackButton createCloseButton(String normal, String pressed,
            RelativeLayout.LayoutParams params) {
        PlaybackButton button = createButton(new PlaybackButton(activity), normal, pressed, params);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });
        return button;
    }

    /**
     * The install button of the app cards; it opens the ad.
     */
    protected ImageButton createInstallButton(RelativeLayout.LayoutParams params) {
        ImageButton install = createButton(new ImageButton(activity), "btn_install_nm.png",
                "btn_install_at.png", params);
        install.setOnClickListener(clickListener);
        return install;
    }

    /**
     * Shows the profile's cached image of the given asset in the view. The prefetch decodes every
     * image under the key "<profile id>_<file name>", so the bitmap usually comes from memory. A
     * profile without the asset leaves the view empty.
     */
    protected void bindView(AssetType type, final ImageView view) {
        ADProfile.Asset asset = profile.getAsset(type);
        if (!(asset instanceof ADProfile.EndCardInfo)) {
            return;
        }

        final String fileName = ((ADProfile.EndCardInfo) asset).getFileName();
        final String key = profile.getId() + "_" + fileName;
        final String path = FileCacheHelper.getInstance(activity).getCacheDir() + fileName;

        AdManager.getInstance(activity).getBitmapLoader().load(key, path, view);
    }
}
