package com.torrobex.sdk;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.torrobex.sdk.event.EventType;
import com.torrobex.sdk.expandable.card.AdPlayer;
import com.torrobex.sdk.expandable.card.CardFactory;
import com.torrobex.sdk.expandable.card.CardFactoryRegistry;
import com.torrobex.sdk.expandable.card.ExpandableCard;
import com.torrobex.sdk.expandable.card.ProgressListener;
import com.torrobex.sdk.listener.AdLoadCallback;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.prefetch.AdManager;

import java.util.UUID;

/**
 * One display ad of a placement: a READY profile from the profile loader, shown as its card in
 * the view the app places (AdFormat.VIEW). The card's events are tracked by the core and told to
 * the app's listener on the main thread.
 */
public class DisplayAdImpl {
    private Activity activity = null;
    private String placement = null;
    private Handler handler = null;
    private RelativeLayout view = null;
    private __AdListener adListener = null;

    private ADProfile profile = null;
    private AdPlayer card = null;
    private String key = null;
    private int place = 0;
    private int width = RelativeLayout.LayoutParams.MATCH_PARENT;
    private boolean autoplay = true;
    private boolean videoStarted = false;

    private CardFactory.CardEventListener cardListener = new CardFactory.CardEventListener() {
        @Override
        public void onStart() {
            track(EventType.IMPRESSION);
            if (adListener != null) {
                adListener.onAdImpression();
            }
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onClick() {
            track(EventType.CLICK);
            if (adListener != null) {
                adListener.onAdClicked();
            }
        }

        @Override
        public void onShow() {
        }

        @Override
        public void onHide() {
        }

        @Override
        public void onMute() {
            track(EventType.MUTE);
            if (adListener != null) {
                adListener.onAdMute();
            }
        }

        @Override
        public void onUnmute() {
            track(EventType.UNMUTE);
            if (adListener != null) {
                adListener.onAdUnmute();
            }
        }

        @Override
        public void onReplay() {
            track(EventType.REPLAY);
        }

        @Override
        public void onDismiss() {
        }
    };

    /**
     * The card's video: its first progress tick is the start, each tick the position out of the
     * duration (ms), and its stop the end.
     */
    private ProgressListener videoListener = new ProgressListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(int progress) {
            if (adListener == null || profile == null) {
                return;
            }
            if (!videoStarted) {
                videoStarted = true;
                adListener.onVideoStart();
            }
            ADProfile.VideoAsset video = (ADProfile.VideoAsset) profile.getAsset(ADProfile.AssetType.VIDEO);
            adListener.onVideoProgress(progress, video.getDuration());
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onComplete() {
            if (videoStarted) {
                videoStarted = false;
                if (adListener != null) {
                    adListener.onVideoEnd();
                }
            }
        }
    };

    public DisplayAdImpl(Activity activity, String placement) {
        this.activity = activity;
        this.placement = placement;
        this.handler = new Handler(activity.getMainLooper());
        this.view = new RelativeLayout(activity);
    }

    public void setAdListener(__AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The ad's position, reported with its events and its video views.
     */
    public void setPlace(int place) {
        this.place = place;
        if (card != null) {
            card.setPosition(place);
        }
    }

    /**
     * The card's body width in pixels (-1 for the default one); a card with a body of its own
     * size keeps it.
     */
    public void setWidth(int width) {
        this.width = width;
        if (card instanceof ExpandableCard) {
            ((ExpandableCard) card).setBodyWidth(width);
        }
    }

    public View getView() {
        return view;
    }

    /**
     * Asks the loader for a READY profile of the placement; one that is not ready yet is waited
     * for as long as the loader keeps requests (the timeout is not used).
     */
    public void loadAd(long timeout) {
        if (activity == null) {
            return;
        }
        AdManager am = AdManager.getInstance(activity);
        if (am.isPlacementBlocked(placement)) {
            fail();
            return;
        }
        am.recordRequest(placement, place);

        key = placement + "_" + UUID.randomUUID();
        final String request = key;
        am.getProfileLoader().requestProfile(request, placement, width, new AdLoadCallback() {
            @Override
            public void onADLoaded(String requestId, final ADProfile loaded) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (request.equals(key)) {
                            show(loaded);
                        }
                    }
                });
            }

            @Override
            public void onFailed(ADProfile failed, int errorCode) {
                fail();
            }
        }, null);
    }

    private void fail() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onError(AdError.NO_FILL_ERROR);
                }
            }
        });
    }

    /**
     * Replaces the card in the view with the profile's; it starts at once with autoplay.
     */
    private void show(ADProfile loaded) {
        CardFactory factory = CardFactoryRegistry.getFactory(loaded.getFormat());
        if (activity == null || factory == null) {
            if (adListener != null) {
                adListener.onError(AdError.INTERNAL_ERROR);
            }
            return;
        }

        releaseCard();
        profile = loaded;
        card = factory.create(activity, AdFormat.VIEW, profile, cardListener);
        card.setPosition(place);
        card.attachTo(view);
        card.addProgressListener(videoListener);
        setWidth(width);

        if (adListener != null) {
            adListener.onAdLoaded();
        }
        if (autoplay) {
            play();
        }
    }

    private void track(EventType type) {
        if (profile != null && activity != null) {
            AdManager.getInstance(activity).trackEvent(profile.getId(), place, placement, key, "*", type);
        }
    }

    /**
     * With autoplay (the default) the card starts once it is loaded, else with play().
     */
    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public void play() {
        if (card != null) {
            card.start();
            card.show();
        }
    }

    public void stop() {
        if (card != null) {
            card.stop();
            card.hide();
        }
    }

    public void mute() {
        if (card != null) {
            card.setMuted(true);
        }
    }

    public void unmute() {
        if (card != null) {
            card.setMuted(false);
        }
    }

    public boolean isMute() {
        return card == null || card.isMuted();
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

    private void releaseCard() {
        if (card != null) {
            stop();
            card.release();
            card = null;
        }
        view.removeAllViews();
        videoStarted = false;
    }

    public void destroy() {
        releaseCard();
        profile = null;
        key = null;
        adListener = null;
        activity = null;
    }
}
