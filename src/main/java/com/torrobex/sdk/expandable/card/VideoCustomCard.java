package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.view.TextureView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdFormat;

/**
 * Video card whose lower panel is a single image asset (CUSTOMCARD), sized from that image.
 */
public class VideoCustomCard extends BaseVideoCard {
    /**
     * Set only in getContentHeight. Until that runs, the custom card is laid out 0 px tall.
     */
    private int customCardHeight;
    private ImageView customCard = null;

    public VideoCustomCard(Activity context, AdFormat format, ADProfile profile, CardFactory.CardEventListener l) {
        super(context, format, profile, l);
        this.customCardHeight = 0;
    }

    public static class CustomCardFactory implements CardFactory {
        @Override
        public AdPlayer create(Activity context, AdFormat format, ADProfile profile, CardFactory.CardEventListener l) {
            return new VideoCustomCard(context, format, profile, l);
        }
    }

    private RelativeLayout.LayoutParams createCustomCardParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.bodyWidth, this.customCardHeight);
        params.addRule(3, 100);
        params.addRule(14);
        return params;
    }

    @Override
    protected void onLayoutReady(RelativeLayout cardRoot) {
        super.onLayoutReady(cardRoot);
        this.container = createVideoContainer(this.videoView);
        this.thumbView = createCoverView();
        this.actionHandler = createCtaButton();
        this.countdownView = createCountdownView();
        this.customCard = new ImageView(this.activity);
        this.customCard.setId(5000);
        this.customCard.setLayoutParams(createCustomCardParams());
        this.customCard.setOnClickListener(this.clickListener);
        bindView(ADProfile.AssetType.CUSTOMCARD, this.customCard);
        cardRoot.addView(this.container);
        this.container.addView(this.actionHandler);
        this.container.addView(this.countdownView);
        cardRoot.addView(this.thumbView);
        cardRoot.addView(this.customCard);
        addShadows(cardRoot);
        this.marquee = createMarquee();
        if (this.marquee != null) {
            cardRoot.addView(this.marquee);
            this.observers.add(this.marquee);
        }
        this.observers.add(this.countdownView);
        this.observers.add(this.actionHandler);
    }

    @Override
    protected void relayout() {
        super.relayout();
        this.container.setLayoutParams(createContainerParams());
        this.videoView = (TextureView) this.container.findViewById(200);
        if (this.videoView != null) {
            this.videoView.setLayoutParams(createVideoParams());
        }
        this.thumbView.setLayoutParams(createCoverParams());
        this.customCard.setLayoutParams(createCustomCardParams());
    }

    @Override
    public int getContentHeight() {
        // Stored before the zero check, so the panel height is kept even when 0 is returned.
        this.customCardHeight = computeImageHeight(ADProfile.AssetType.CUSTOMCARD);
        ADProfile.VideoAsset action = (ADProfile.VideoAsset) this.profile.getAsset(ADProfile.AssetType.VIDEO);
        // The height here comes from the video size, not the cover.
        int originalWidth = action.getWidth();
        int originalHeight = action.getHeight();
        if (originalWidth == 0) {
            return 0;
        }
        // Video scaled to the body width, plus the custom card below it
        this.cardHeight = (int) ((float) this.bodyWidth / originalWidth * originalHeight) + this.customCardHeight;
        // Example: bodyWidth 1080 and a 1280x720 video give 607 (607.5 truncated), plus
        // customCardHeight.
        return this.cardHeight;
    }
}
