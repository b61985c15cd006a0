package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.text.TextUtils;
import android.view.TextureView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.layout.ScreenLayout;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdFormat;

/**
 * Video card with a white brand panel below the video. The panel holds an icon and a two-line info
 * text, and each one forwards taps to clickListener.
 */
public class VideoBrandCard extends BaseVideoCard {
    private VideoBrandCard(Activity context, AdFormat format, ADProfile profile, CardFactory.CardEventListener l) {
        super(context, format, profile, l);
    }

    public static class BrandCardFactory implements CardFactory {
        @Override
        public AdPlayer create(Activity context, AdFormat format, ADProfile profile, CardFactory.CardEventListener l) {
            return new VideoBrandCard(context, format, profile, l);
        }
    }

    private RelativeLayout.LayoutParams createCardParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.bodyWidth, this.dimensionProvider.getDimension(ScreenLayout.Dimension.EXPANDABLE_BRANDCARD_CARD_HEIGHT));
        // Placed below the video container (id 100) and centred horizontally.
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
        this.cardLayout = new RelativeLayout(this.activity);
        this.cardLayout.setId(5000);
        this.cardLayout.setLayoutParams(createCardParams());
        this.cardLayout.setOnClickListener(this.clickListener);
        // -1 is opaque white.
        this.cardLayout.setBackgroundColor(-1);
        int iconWH = this.dimensionProvider.getDimension(ScreenLayout.Dimension.EXPANDABLE_BRANDCARD_ICON_SIZE);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconWH, iconWH);
        // 15 is CENTER_VERTICAL inside the panel.
        iconParams.addRule(15);
        iconParams.leftMargin = this.dimensionProvider.getDimension(ScreenLayout.Dimension.EXPANDABLE_BRANDCARD_ICON_LEFT_MARGIN);
        this.iconImage = new ImageView(this.activity);
        this.iconImage.setLayoutParams(iconParams);
        this.iconImage.setOnClickListener(this.clickListener);
        bindView(ADProfile.AssetType.ICON, this.iconImage);
        this.cardLayout.addView(this.iconImage);
        // The fixed width makes long info text wrap to at most two lines, ending in an ellipsis.
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(this.dimensionProvider.getDimension(ScreenLayout.Dimension.EXPANDABLE_BRANDCARD_TEXT_WIDTH), -2);
        textParams.addRule(15);
        textParams.leftMargin = this.dimensionProvider.getDimension(ScreenLayout.Dimension.EXPANDABLE_BRANDCARD_TEXT_LEFT_MARGIN);
        this.infoText = new TextView(this.activity);
        this.infoText.setMaxLines(2);
        this.infoText.setEllipsize(TextUtils.TruncateAt.END);
        this.infoText.setTextColor(-16777216);
        this.infoText.setTextSize(0, this.dimensionProvider.getDimension(ScreenLayout.Dimension.EXPANDABLE_BRANDCARD_TEXT_SIZE));
        this.infoText.setLayoutParams(textParams);
        this.infoText.setOnClickListener(this.clickListener);
        ADProfile.HtmlContent infoContent = (ADProfile.HtmlContent) this.profile.getAsset(ADProfile.AssetType.INFO);
        this.infoText.setText(infoContent.getText());
        this.cardLayout.addView(this.infoText);
        // The cover is added after the container, so it draws over the video until playback hides
        // it.
        cardRoot.addView(this.container);
        this.container.addView(this.actionHandler);
        this.container.addView(this.countdownView);
        cardRoot.addView(this.thumbView);
        cardRoot.addView(this.cardLayout);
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
        // The TextureView exists only inside the container, so it is found again by id 200.
        this.videoView = (TextureView) this.container.findViewById(200);
        if (this.videoView != null) {
            this.videoView.setLayoutParams(createVideoParams());
        }
        this.thumbView.setLayoutParams(createCoverParams());
        this.cardLayout.setLayoutParams(createCardParams());
    }

    @Override
    public int getContentHeight() {
        ADProfile.EndCardInfo smallImg = (ADProfile.EndCardInfo) this.profile.getAsset(ADProfile.AssetType.COVER);
        int originalWidth = smallImg.getWidth();
        int originalHeight = smallImg.getHeight();
        // Only a cover with no size at all yields 0.
        if (originalWidth == 0) {
            return 0;
        }
        // Cover scaled to the body width, plus the brand card below it
        this.cardHeight = (int) ((float) this.bodyWidth / originalWidth * originalHeight) + this.dimensionProvider.getDimension(ScreenLayout.Dimension.EXPANDABLE_BRANDCARD_CARD_HEIGHT);
        // Example: bodyWidth 720 and a 720x400 cover give 400, plus the panel height.
        return this.cardHeight;
    }
}
