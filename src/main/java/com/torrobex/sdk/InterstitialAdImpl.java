package com.torrobex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.torrobex.sdk.event.EventType;
import com.torrobex.sdk.expandable.card.ProgressListener;
import com.torrobex.sdk.listener.AdLoadCallback;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.prefetch.AdManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The core's side of an InterstitialAd (InterstitialAdBridge loads it by name): a READY profile of
 * the placement, shown full screen as a single offer in InterstitialAdActivity, whose impl
 * (SplashAdActivityImpl) tells this ad, the full-screen ad's listener, of its display, its card's
 * events and its close. The app's listener hears of them.
 */
public class InterstitialAdImpl implements SplashAD.SplashAdListener {
    private Context context = null;
    private String placement = null;
    private int width = 0;
    private InterstitialAd.__InterstitialAdListener listener = null;
    private ADProfile profile = null;
    private boolean autoClose = false;
    private boolean videoStarted = false;
    private WeakReference<SplashAdActivityImpl> host = null;

    public InterstitialAdImpl(Context context, String placement) {
        this.context = context;
        this.placement = placement;
        this.width = context.getResources().getDisplayMetrics().widthPixels;
    }

    public void setAdListener(InterstitialAd.__InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Asks the loader for a READY profile of the placement; one that is not ready yet is waited
     * for as long as the loader keeps requests (the timeout is not used).
     */
    public void loadAd(long timeout) {
        AdManager manager = AdManager.getInstance(context);
        if (manager.isPlacementBlocked(placement)) {
            onFailed();
            return;
        }
        manager.recordRequest(placement, 1);
        manager.getProfileLoader().requestProfile(String.format("%s_%d", placement, width), placement, width,
                new AdLoadCallback() {
                    @Override
                    public void onADLoaded(String key, ADProfile loaded) {
                        profile = loaded;
                        InterstitialAd.__InterstitialAdListener listener = InterstitialAdImpl.this.listener;
                        if (listener != null) {
                            listener.onAdLoaded();
                        }
                    }

                    @Override
                    public void onFailed(ADProfile failed, int errorCode) {
                        InterstitialAdImpl.this.onFailed();
                    }
                }, null);
    }

    private void onFailed() {
        InterstitialAd.__InterstitialAdListener listener = this.listener;
        if (listener != null) {
            listener.onError(AdError.NO_FILL_ERROR);
        }
    }

    public void show() {
        show(0, 0);
    }

    /**
     * Shows the loaded ad in a window of the given size; 0 fills the screen.
     */
    public synchronized void show(int width, int height) {
        if (profile == null) {
            return;
        }
        host = null;
        videoStarted = false;
        AdManager.getInstance(context).setSplashListener(this);
        ArrayList<ADProfile> profiles = new ArrayList<ADProfile>();
        profiles.add(profile);
        Intent intent = new Intent();
        intent.setClassName(context, "com.torrobex.sdk.InterstitialAdActivity");
        intent.putParcelableArrayListExtra("PROFILES", profiles);
        intent.putExtra("PLACEMENTS", new String[] {placement});
        intent.putExtra("FORMAT", AdFormat.SPLASH);
        intent.putExtra("WIDTH", width);
        intent.putExtra("HEIGHT", height);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Closes the ad as Back does, while it is the full-screen ad on screen.
     */
    public void close(Context context) {
        SplashAdActivityImpl shown = host == null ? null : host.get();
        if (shown != null && AdManager.getInstance(context).getSplashListener() == this) {
            shown.onBackPressed();
        }
    }

    /**
     * With auto close, a click on the ad closes it.
     */
    public void setAutoCloseWhenEngaged(boolean autoClose) {
        this.autoClose = autoClose;
    }

    public boolean hasVideoContent() {
        return profile != null && ADProfile.Format.isVideo(profile.getFormat());
    }

    public int getAdId() {
        return profile == null ? 0 : profile.getId();
    }

    /**
     * Where a click on the ad leads: the value of its click response.
     */
    public String getEngageUrl() {
        return profile == null ? null : profile.getTriggers().getResponse("*", EventType.CLICK).getValue();
    }

    /**
     * A destroyed ad hears of nothing more and its waiting request is dropped.
     */
    public void destroy() {
        listener = null;
        profile = null;
        AdManager.getInstance(context).getProfileLoader().cancelRequest(placement, width);
    }

    /**
     * The host shows the ad (again, after a restart of its activity).
     */
    void onDisplayed(SplashAdActivityImpl shown) {
        boolean first = host == null;
        host = new WeakReference<SplashAdActivityImpl>(shown);
        InterstitialAd.__InterstitialAdListener listener = this.listener;
        if (first && listener != null) {
            listener.onInterstitialDisplayed();
        }
    }

    /**
     * The card's video: its first progress tick is the start, each tick the position out of the
     * duration (ms), and its completion the end.
     */
    private ProgressListener videoListener = new ProgressListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(int progress) {
            InterstitialAd.__InterstitialAdListener listener = InterstitialAdImpl.this.listener;
            ADProfile profile = InterstitialAdImpl.this.profile;
            if (listener == null || profile == null) {
                return;
            }
            if (!videoStarted) {
                videoStarted = true;
                listener.onVideoStart();
            }
            listener.onVideoProgress(progress, ((ADProfile.VideoAsset) profile.getAsset(ADProfile.AssetType.VIDEO)).getDuration());
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onComplete() {
            InterstitialAd.__InterstitialAdListener listener = InterstitialAdImpl.this.listener;
            if (videoStarted && listener != null) {
                listener.onVideoEnd();
            }
            videoStarted = false;
        }
    };

    ProgressListener getVideoListener() {
        return videoListener;
    }

    void onAdEvent(EventType event) {
        InterstitialAd.__InterstitialAdListener listener = this.listener;
        if (listener == null) {
            return;
        }
        switch (event) {
            case IMPRESSION:
                listener.onAdImpression();
                break;
            case CLICK:
                listener.onAdClicked();
                if (autoClose) {
                    close(context);
                }
                break;
            case MUTE:
                listener.onAdMute();
                break;
            case UNMUTE:
                listener.onAdUnmute();
                break;
            default:
                break;
        }
    }

    /**
     * The host closed (Back, its close button, a card's dismiss, close() or a click with auto
     * close); the next full-screen ad has a listener of its own.
     */
    @Override
    public void onClosed() {
        AdManager manager = AdManager.getInstance(context);
        if (manager.getSplashListener() == this) {
            manager.setSplashListener(null);
        }
        InterstitialAd.__InterstitialAdListener listener = this.listener;
        if (listener != null) {
            listener.onInterstitialDismissed();
        }
    }
}
