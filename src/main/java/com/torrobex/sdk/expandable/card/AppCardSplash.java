/*
 * Builds a splash-style app card inside a RelativeLayout: a background and an optional cover image
 * fill the body, a translucent black dim layer sits over them, and a bottom-aligned download strip
 * shows the app name and description from the profile. addContent must run before the card is
 * shown, because it creates every view and registers the countdown, progress view, close button
 * and marquee in observers. Body and strip heights come from the dimension provider, chosen by ad
 * format. onShow and onHide start or stop the timers, and then reset, resume or pause progress
 * depending on pendingShow.
 */
package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.layout.ScreenLayout.Dimension;
import com.torrobex.sdk.view.FixedImageView;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.AssetType;
import com.torrobex.sdk.model.ADProfile.HtmlContent;
import com.torrobex.sdk.model.AdFormat;

public class AppCardSplash extends BaseCard {

    /**
     * Mid-grey used for the description, so it reads lighter than the black title.
     */
    protected static final int DESC_COLOR = Color.parseColor("#999999");

    /**
     * Built in addContent and null until then.
     */
    private RelativeLayout downloadButton = null;
    private LinearLayout textContainer = null;
    private TextView titleView = null;
    private TextView descView = null;

    public AppCardSplash(Activity activity, AdFormat format, ADProfile profile,
            CardFactory.CardEventListener eventListener) {
        super(activity, format, profile, eventListener);
    }

    /**
     * Chooses the body height by ad format. Any format other than MULTIOFFER, SPLASH or VIEW gets
     * 0, and that 0 then also sizes the cover, the dim layer and the background.
     */
    @Override
    protected int getBodyHeight() {
        switch (adFormat) {
            case MULTIOFFER:
                return dimensionProvider.getDimension(Dimension.MO_VIDEO_APPCARD_BODY_HEIGHT);
            case SPLASH:
                return dimensionProvider.getDimension(Dimension.SO_VIDEO_APPCARD_BODY_HEIGHT);
            case VIEW:
                return dimensionProvider.getDimension(Dimension.FLIP_VIDEO_APPCARD_BODY_HEIGHT);
            default:
                return 0;
        }
    }

    @Override
    protected boolean isSplashLayout() {
        return true;
    }

    /**
     * Makes an image of content width by body height, drawn from the top-left via FIT_START.
     * addContent calls this twice, for the cover and for the dim layer, and each call gets fresh
     * layout params.
     */
    private FixedImageView createCoverView() {
        FixedImageView cover = new FixedImageView(activity, getContentWidth(), getBodyHeight());
        cover.setScaleType(ScaleType.FIT_START);
        cover.setLayoutParams(createLayoutParams());
        return cover;
    }

    /**
     * Fills the parent, inset left and right by getMargin. The background, cover and dim layer all
     * share this inset.
     */
    private RelativeLayout.LayoutParams createLayoutParams() {
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParam.leftMargin = layoutParam.rightMargin = getMargin();
        return layoutParam;
    }

    /**
     * Height of the bottom download strip. Unlike getBodyHeight, no format gets 0: SPLASH and
     * every format not listed fall back to the SO height.
     */
    private int getCardHeight() {
        switch (adFormat) {
            case MULTIOFFER:
                return dimensionProvider
                        .getDimension(Dimension.MO_VIDEO_APPCARD_CARD_HEIGHT);
            case VIEW:
                return dimensionProvider
                        .getDimension(Dimension.FLIP_VIDEO_APPCARD_CARD_HEIGHT);
            default:
                return dimensionProvider
                        .getDimension(Dimension.SO_VIDEO_APPCARD_CARD_HEIGHT);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void addContent(RelativeLayout contentView) {
        // The base content goes in first. This method then builds and stacks the card's own views
        // on top of it.
        super.addContent(contentView);
        background = createBackground(getContentWidth(), getBodyHeight());
        background.setLayoutParams(createLayoutParams());

        // The cover is optional. Without a COVER asset none is created here, and the null check
        // further down skips adding it.
        if (profile.hasAsset(AssetType.COVER)) {
            coverView = createCoverView();
            bindView(AssetType.COVER, coverView);
        }
        // The dim layer copies the cover's geometry. Alpha 50 out of 255 on its black background
        // gives roughly 20% opacity. It takes clicks through its own listener from
        // createClickListener, not through the shared clickListener.
        dimImage = createCoverView();
        dimImage.setBackgroundColor(Color.BLACK);
        dimImage.getBackground().setAlpha(50);
        dimImage.setOnClickListener(createClickListener());
        closeButton = createCloseButton();
        // The strip is content width wide and card height tall, centred horizontally and pinned to
        // the bottom of the content view.
        RelativeLayout.LayoutParams downloadLayoutParam = new RelativeLayout.LayoutParams(
                getContentWidth(), getCardHeight());
        downloadLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        downloadLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        downloadButton = new RelativeLayout(activity);
        downloadButton.setLayoutParams(downloadLayoutParam);
        downloadButton.setBackgroundDrawable(imageLoader
                .getDrawable("splash_btn_download_nm.jpg"));
        downloadButton.setOnClickListener(clickListener);
        // Swaps the button background while it is pressed
        downloadButton.setOnTouchListener(new View.OnTouchListener() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every event, so the view's own click handling never runs
                // from touch. The click is instead raised here on ACTION_UP, after the normal
                // image is restored. Other actions, such as ACTION_MOVE, leave the background
                // unchanged.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                        ((RelativeLayout) v)
                                .setBackgroundDrawable(imageLoader
                                        .getDrawable("splash_btn_download_nm.jpg"));
                        break;
                    case MotionEvent.ACTION_DOWN:
                        ((RelativeLayout) v)
                                .setBackgroundDrawable(imageLoader
                                        .getDrawable("splash_btn_download_at.jpg"));
                        break;
                    case MotionEvent.ACTION_UP:
                        ((RelativeLayout) v)
                                .setBackgroundDrawable(imageLoader
                                        .getDrawable("splash_btn_download_nm.jpg"));
                        clickListener.onClick(v);
                        break;
                }
                return true;
            }
        });
        // The text column is centred vertically inside the strip and indented by the app-name left
        // margin.
        RelativeLayout.LayoutParams containerLayoutParam = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        containerLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
        containerLayoutParam.leftMargin = dimensionProvider
                .getDimension(Dimension.SPLASH_APPCARD_APPNAME_LEFT_MARGIN);
        textContainer = new LinearLayout(activity);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        textContainer.setLayoutParams(containerLayoutParam);
        RelativeLayout.LayoutParams titleLayoutParam = new RelativeLayout.LayoutParams(
                dimensionProvider.getDimension(Dimension.SPLASH_APPCARD_TEXT_AREA_WIDTH),
                LayoutParams.WRAP_CONTENT);
        titleLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        titleLayoutParam.leftMargin = dimensionProvider
                .getDimension(Dimension.SPLASH_APPCARD_APPNAME_LEFT_MARGIN);
        titleView = new TextView(activity);
        titleView.setId(101);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TruncateAt.END);
        titleView.setTextColor(Color.BLACK);
        // COMPLEX_UNIT_PX makes the dimension a raw pixel size, so the user's font scale does not
        // enlarge it.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                dimensionProvider.getDimension(Dimension.SPLASH_APPCARD_APPNAME_TEXT_SIZE));
        titleView.setLayoutParams(titleLayoutParam);
        // Expects APP_NAME to be an HtmlContent asset. The cast and the getText call have no null
        // check, so a profile without this asset fails here; the same holds for APP_DESCRIPTION
        // below.
        HtmlContent title = (HtmlContent) profile.getAsset(AssetType.APP_NAME);
        titleView.setText(title.getText());
        descView = new TextView(activity);
        // The description wraps to at most two lines and then ends with an ellipsis.
        descView.setMaxLines(2);
        descView.setEllipsize(TruncateAt.END);
        descView.setTextColor(DESC_COLOR);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                dimensionProvider.getDimension(Dimension.SPLASH_APPCARD_APPDESC_TEXT_SIZE));
        HtmlContent desc = (HtmlContent) profile.getAsset(ADProfile.AssetType.APP_DESCRIPTION);
        descView.setText(desc.getText());
        textContainer.addView(titleView);
        textContainer.addView(descView);
        downloadButton.addView(textContainer);
        progressView = createProgressView();
        logoView = createLogoView();
        // The order of addView sets the z-order, since RelativeLayout draws later children on top.
        // Bottom to top the stack is background, cover, dim layer, download strip, progress, close
        // button, logo, then countdown and marquee.
        contentView.addView(background);
        if (coverView != null) {
            contentView.addView(coverView);
        }
        contentView.addView(dimImage);
        contentView.addView(downloadButton);
        contentView.addView(progressView);
        if (closeButton != null) {
            contentView.addView(closeButton);
        }
        contentView.addView(logoView);
        // The countdown exists only when hasCountdown is set. Like the other timed views, it is
        // registered in observers.
        if (hasCountdown) {
            countdownView = createCountdownView();
            contentView.addView(countdownView);
            observers.add(countdownView);
        }
        observers.add(progressView);
        if (closeButton != null) {
            observers.add(closeButton);
        }

        // Marquee geometry comes from the splash dimension set. createMarquee may return null, and
        // then nothing is added or observed.
        int marqueeTextSize = dimensionProvider
                .getDimension(Dimension.SPLASH_MARQUEE_TEXT_SIZE);
        int marqueeTextHeight = dimensionProvider
                .getDimension(Dimension.SPLASH_MARQUEE_TEXT_HEIGHT);
        int marqueeMarginLeft = dimensionProvider
                .getDimension(Dimension.SPLASH_MARQUEE_MARGIN_LEFT);
        int marqueeMarginRight = dimensionProvider
                .getDimension(Dimension.SPLASH_MARQUEE_MARGIN_RIGHT);
        int marqueeMarginTop = dimensionProvider
                .getDimension(Dimension.SPLASH_MARQUEE_MARGIN_TOP);
        int marqueeChangeMargin = dimensionProvider
                .getDimension(Dimension.MARQUEE_CHANGE_POSITION);
        marqueeView = createMarquee(getContentWidth(), marqueeTextSize, marqueeTextHeight,
                marqueeMarginLeft, marqueeMarginRight, marqueeMarginTop, marqueeChangeMargin);
        if (marqueeView != null) {
            observers.add(marqueeView);
            contentView.addView(marqueeView);
        }

    }

    @Override
    protected void onShow() {
        super.onShow();
        // Progress is reset on every show, after the timers start.
        startTimers();
        resetProgress();
    }

    @Override
    protected void onHide() {
        super.onHide();
        stopTimers();
        // pendingShow is only read here and is never cleared.
        if (pendingShow) {
            resumeProgress();
        } else {
            resetProgress();
            pauseProgress();
        }
    }

    /**
     * Each call returns a new AppCardSplash for the given activity, format, profile and listener.
     */
    public static class Factory implements CardFactory {

        @Override
        public AdPlayer create(Activity activity, AdFormat adFormat, ADProfile profile,
                CardEventListener eventListener) {
            return new AppCardSplash(activity, adFormat, profile, eventListener);
        }

    }

}
