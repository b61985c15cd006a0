package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.layout.ScreenLayout;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdFormat;

/**
 * Video card with an app download panel below the video. The panel shows the app name and a
 * two-line description on a button image that has pressed and normal states.
 */
public class VideoAppCard extends BaseVideoCard {
    private VideoAppCard(Activity context, AdFormat format, ADProfile profile, CardFactory.CardEventListener l) {
        super(context, format, profile, l);
    }

    public static class AppCardFactory implements CardFactory {
        @Override
        public AdPlayer create(Activity context, AdFormat format, ADProfile profile, CardFactory.CardEventListener l) {
            return new VideoAppCard(context, format, profile, l);
        }
    }

    private RelativeLayout.LayoutParams createCardParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.bodyWidth, this.dimensionProvider.getDimension(ScreenLayout.Dimension.EXPANDABLE_APPCARD_CARD_HEIGHT));
        // 3 is BELOW the video container (id 100). 14 centres the panel horizontally.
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
        RelativeLayout.LayoutParams cardParams = createCardParams();
        this.cardLayout = new RelativeLayout(this.activity);
        this.cardLayout.setId(5000);
        this.cardLayout.setLayoutParams(cardParams);
        this.cardLayout.setBackgroundDrawable(this.imageLoader.getDrawable("btn_download_nm.jpg"));
        this.cardLayout.setOnClickListener(this.clickListener);
        // Swaps the pressed/normal button image and fires the click on release
        this.cardLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // ACTION_DOWN (0) returns true, which keeps the later UP and CANCEL events
                    // coming here.
                    case 0:
                        ((RelativeLayout) v).setBackgroundDrawable(VideoAppCard.this.imageLoader.getDrawable("btn_download_at.jpg"));
                        return true;
                    // ACTION_UP (1). onTouch consumes every event, so the view's own click
                    // handling never runs for touches and the click is raised here by hand.
                    case 1:
                        ((RelativeLayout) v).setBackgroundDrawable(VideoAppCard.this.imageLoader.getDrawable("btn_download_nm.jpg"));
                        VideoAppCard.this.clickListener.onClick(v);
                        return true;
                    case 2:
                    default:
                        return true;
                    // ACTION_CANCEL (3) restores the normal image without a click.
                    case 3:
                        ((RelativeLayout) v).setBackgroundDrawable(VideoAppCard.this.imageLoader.getDrawable("btn_download_nm.jpg"));
                        return true;
                }
            }
        });
        RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(-2, -2);
        infoParams.addRule(15);
        infoParams.leftMargin = this.dimensionProvider.getDimension(ScreenLayout.Dimension.EXPANDABLE_APPCARD_APPNAME_LEFT_MARGIN);
        this.textContainer = new LinearLayout(this.activity);
        // 1 is VERTICAL, so the name sits above the description.
        this.textContainer.setOrientation(1);
        this.textContainer.setLayoutParams(infoParams);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.dimensionProvider.getDimension(ScreenLayout.Dimension.EXPANDABLE_APPCARD_TEXT_AREA_WIDTH), -2);
        params.addRule(9);
        params.leftMargin = this.dimensionProvider.getDimension(ScreenLayout.Dimension.EXPANDABLE_APPCARD_APPNAME_LEFT_MARGIN);
        this.titleText = new TextView(this.activity);
        this.titleText.setId(101);
        this.titleText.setSingleLine(true);
        this.titleText.setEllipsize(TextUtils.TruncateAt.END);
        this.titleText.setTextColor(-16777216);
        // Unit 0 is pixels, which matches the pixel sizes from dimensionProvider.
        this.titleText.setTextSize(0, this.dimensionProvider.getDimension(ScreenLayout.Dimension.EXPANDABLE_APPCARD_APPNAME_TEXT_SIZE));
        this.titleText.setLayoutParams(params);
        ADProfile.HtmlContent titleContent = (ADProfile.HtmlContent) this.profile.getAsset(ADProfile.AssetType.APP_NAME);
        this.titleText.setText(titleContent.getText());
        this.descriptionText = new TextView(this.activity);
        this.descriptionText.setMaxLines(2);
        this.descriptionText.setEllipsize(TextUtils.TruncateAt.END);
        this.descriptionText.setTextColor(GRAY_COLOR);
        this.descriptionText.setTextSize(0, this.dimensionProvider.getDimension(ScreenLayout.Dimension.EXPANDABLE_APPCARD_APPDESC_TEXT_SIZE));
        ADProfile.HtmlContent desc = (ADProfile.HtmlContent) this.profile.getAsset(ADProfile.AssetType.APP_DESCRIPTION);
        this.descriptionText.setText(desc.getText());
        this.textContainer.addView(this.titleText);
        this.textContainer.addView(this.descriptionText);
        this.cardLayout.addView(this.textContainer);
        // Add order sets drawing order. The cover comes after the container so it hides the video
        // until playback starts, and the panel comes last.
        cardRoot.addView(this.container);
        this.container.addView(this.actionHandler);
        this.container.addView(this.countdownView);
        cardRoot.addView(this.thumbView);
        cardRoot.addView(this.cardLayout);
        addShadows(cardRoot);
        this.marquee = createMarquee();
        if (this.marquee != null) {
            cardRoot.addView(this.marquee);
            // Observers are notified in the order they are added here: marquee, countdown, then
            // CTA.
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
        // A cover with no width, which nothing scales by, yields 0.
        if (originalWidth == 0) {
            return 0;
        }
        // Cover scaled to the body width, plus the app card below it
        this.cardHeight = (int) ((float) this.bodyWidth / originalWidth * originalHeight) + this.dimensionProvider.getDimension(ScreenLayout.Dimension.EXPANDABLE_APPCARD_CARD_HEIGHT);
        // Example: bodyWidth 1080 and a 720x405 cover give 607 (607.5 truncated), plus the panel
        // height.
        return this.cardHeight;
    }
}
