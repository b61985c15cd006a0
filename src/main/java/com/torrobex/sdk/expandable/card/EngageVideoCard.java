/*
 * Video card that adds an optional clickable engage area over the playing video. onLayoutReady
 * builds the inherited video container, cover, mute equalizer and countdown, then the engage view
 * sized from the profile, and registers the marquee, countdown and equalizer as progress
 * observers. relayout recomputes every size for the current body width, and getContentHeight
 * scales the video's aspect ratio to that width. The engage area is shown when playback is
 * confirmed and hidden when it stops.
 */
package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdFormat;

public class EngageVideoCard extends BaseVideoCard {
    private View engageView;
    private ADProfile.EngageInfo.EngageArea engageInfo;

    public EngageVideoCard(Activity context, AdFormat format, ADProfile profile, CardFactory.CardEventListener l) {
        super(context, format, profile, l);
        this.engageView = null;
        this.engageInfo = null;
    }

    /**
     * Returns a new EngageVideoCard for each create call.
     */
    public static class EngageVideoCardFactory implements CardFactory {
        @Override
        public AdPlayer create(Activity context, AdFormat format, ADProfile profile, CardFactory.CardEventListener l) {
            return new EngageVideoCard(context, format, profile, l);
        }
    }

    // Clickable area over the video; its bounds are given for a 720 px wide layout
    private View createEngageView() {
        // Returns null when the profile lacks the engage area flag. Callers then skip the view.
        if (!this.profile.getEngageInfo().hasFlag(ADProfile.ProfileFlag.ENGAGE_AREA)) {
            return null;
        }
        this.engageInfo = this.profile.getEngageInfo().getEngageArea();
        // Example: a 1080 px body gives a ratio of 1.5, so an area 200 wide at left 40 becomes 300
        // px wide with a 60 px margin. The int casts truncate.
        float ratio = this.bodyWidth / 720.0f;
        RelativeLayout.LayoutParams engageParams = new RelativeLayout.LayoutParams((int) (this.engageInfo.getWidth() * ratio), (int) (this.engageInfo.getHeight() * ratio));
        engageParams.addRule(10);
        engageParams.addRule(9);
        engageParams.leftMargin = (int) (this.engageInfo.getLeft() * ratio);
        engageParams.topMargin = (int) (this.engageInfo.getTop() * ratio);
        View engageView = new View(this.activity);
        engageView.setLayoutParams(engageParams);
        return engageView;
    }

    @Override
    protected void onLayoutReady(RelativeLayout cardRoot) {
        super.onLayoutReady(cardRoot);
        // Add order sets drawing order. The cover goes onto cardRoot after the container so it
        // lies over the video, and the engage view goes into the container last so it sits above
        // the equalizer and countdown.
        this.container = createVideoContainer(this.videoView);
        this.thumbView = createCoverView();
        this.actionHandler = createCtaButton();
        this.countdownView = createCountdownView();
        cardRoot.addView(this.container);
        this.container.addView(this.actionHandler);
        this.container.addView(this.countdownView);
        cardRoot.addView(this.thumbView);
        this.engageView = createEngageView();
        if (this.engageView != null) {
            // Unlike the video and equalizer, which toggle mute, this view uses the card's
            // clickListener.
            this.engageView.setOnClickListener(this.clickListener);
            this.container.addView(this.engageView);
        }
        addShadows(cardRoot);
        this.marquee = createMarquee();
        if (this.marquee != null) {
            cardRoot.addView(this.marquee);
            // Observers are added only after their views exist. From then on the marquee,
            // countdown and equalizer all get progress ticks and lifecycle notices.
            this.observers.add(this.marquee);
        }
        this.observers.add(this.countdownView);
        this.observers.add(this.actionHandler);
    }

    @Override
    protected void relayout() {
        super.relayout();
        this.container.setLayoutParams(createContainerParams());
        // The video view is fetched again by the id 200 set in createVideoContainer.
        this.videoView = (TextureView) this.container.findViewById(200);
        if (this.videoView != null) {
            this.videoView.setLayoutParams(createVideoParams());
        }
        this.thumbView.setLayoutParams(createCoverParams());
        if (this.engageView != null) {
            // createEngageView builds a new view here only to borrow its layout params, recomputed
            // for the current body width.
            this.engageView.setLayoutParams(createEngageView().getLayoutParams());
        }
    }

    @Override
    public int getContentHeight() {
        ADProfile.VideoAsset action = (ADProfile.VideoAsset) this.profile.getAsset(ADProfile.AssetType.VIDEO);
        int originalWidth = action.getWidth();
        int originalHeight = action.getHeight();
        // A zero width returns 0 before the division and leaves cardHeight unchanged.
        if (originalWidth == 0) {
            return 0;
        }
        // Example: a 1280x720 video in a 1080 px body gives 1080 / 1280 * 720 = 607.5, which is
        // stored and returned as 607.
        this.cardHeight = (int) ((float) this.bodyWidth / originalWidth * originalHeight);
        return this.cardHeight;
    }

    @Override
    public void onPlaybackStarted() {
        // The engage area becomes visible once playback is confirmed. onPlaybackStopped sets it
        // GONE (8) again.
        super.onPlaybackStarted();
        if (this.engageView != null) {
            this.engageView.setVisibility(0);
        }
    }

    @Override
    protected void onPlaybackStopped() {
        super.onPlaybackStopped();
        if (this.engageView != null) {
            this.engageView.setVisibility(8);
        }
    }
}
