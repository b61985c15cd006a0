/*
 * Builds a splash card whose cover image fills the body and whose bottom strip shows an optional
 * custom call-to-action image over a white backing of the same size. addContent creates and stacks
 * all views and registers the progress view, close button, countdown and marquee in observers, so
 * it must run before onShow or onHide. Body and strip heights are chosen per ad format from the
 * dimension provider. Showing and hiding only start and stop the timers; progress is not touched
 * here.
 */
package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.torrobex.sdk.layout.ScreenLayout.Dimension;
import com.torrobex.sdk.view.FixedImageView;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.AssetType;
import com.torrobex.sdk.model.AdFormat;

public class SplashCustomCard extends BaseCard {

    /**
     * Stays null when the profile has no CUSTOMCARD asset.
     */
    private FixedImageView ctaImage = null;
    private View separatorView = null;

    public SplashCustomCard(Activity activity, AdFormat adFormat, ADProfile profile,
            CardFactory.CardEventListener eventListener) {
        super(activity, adFormat, profile, eventListener);
    }

    @Override
    protected boolean isSplashLayout() {
        return true;
    }

    /**
     * Body height per format. Formats not listed get 0.
     */
    @Override
    protected int getBodyHeight() {
        switch (adFormat) {
            case MULTIOFFER:
                return dimensionProvider.getDimension(Dimension.MO_VIDEO_CUSTOMCARD_BODY_HEIGHT);
            case SPLASH:
                return dimensionProvider.getDimension(Dimension.SO_VIDEO_CUSTOMCARD_BODY_HEIGHT);
            case VIEW:
                return dimensionProvider.getDimension(Dimension.FLIP_VIDEO_CUSTOMCARD_BODY_HEIGHT);
            default:
                return 0;
        }
    }

    /**
     * Strip height per format. Unlike AppCardSplash, formats not listed get 0 here, which
     * collapses both the white separator and the CTA image to nothing.
     */
    private int getCardHeight() {
        switch (adFormat) {
            case MULTIOFFER:
                return dimensionProvider.getDimension(Dimension.MO_VIDEO_CUSTOMCARD_CARD_HEIGHT);
            case SPLASH:
                return dimensionProvider.getDimension(Dimension.SO_VIDEO_CUSTOMCARD_CARD_HEIGHT);
            case VIEW:
                return dimensionProvider.getDimension(Dimension.FLIP_VIDEO_CUSTOMCARD_CARD_HEIGHT);
            default:
                return 0;
        }
    }

    /**
     * Unlike createCtaView, this sets no layout params; addContent assigns them right after the
     * call.
     */
    private FixedImageView createCoverView() {
        FixedImageView view = new FixedImageView(activity, getContentWidth(), getBodyHeight());
        view.setScaleType(ScaleType.FIT_START);
        return view;
    }

    private RelativeLayout.LayoutParams createLayoutParams() {
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParam.leftMargin = layoutParam.rightMargin = getMargin();
        return layoutParam;
    }

    /**
     * Returns null without a CUSTOMCARD asset, so callers must check for null. The image is
     * content width by strip height, pinned to the bottom with the shared side margins, and sends
     * its clicks to clickListener.
     */
    private FixedImageView createCtaView() {
        final int width = getContentWidth();
        final int height = getCardHeight();
        FixedImageView view = null;
        if (profile.hasAsset(AssetType.CUSTOMCARD)) {
            RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, height);
            layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParam.leftMargin = layoutParam.rightMargin = getMargin();
            view = new FixedImageView(activity, width, height);
            view.setScaleType(ScaleType.FIT_START);
            view.setLayoutParams(layoutParam);
            view.setOnClickListener(clickListener);
            bindView(AssetType.CUSTOMCARD, view);
        }
        return view;
    }

    @Override
    public void addContent(RelativeLayout contentView) {
        super.addContent(contentView);
        background = createBackground(getContentWidth(), getBodyHeight());
        background.setLayoutParams(createLayoutParams());

        // The cover is always created and bound, whether or not the profile has a COVER asset.
        coverView = createCoverView();
        coverView.setLayoutParams(createLayoutParams());
        bindView(AssetType.COVER, coverView);

        // A white block covering the same bottom strip as the CTA image. It keeps the strip white
        // wherever the image leaves gaps, or when there is no image at all.
        RelativeLayout.LayoutParams separatorLayoutParam = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, getCardHeight());
        separatorLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        separatorLayoutParam.leftMargin = separatorLayoutParam.rightMargin = getMargin();
        separatorView = new View(activity);
        separatorView.setBackgroundColor(Color.WHITE);
        separatorView.setLayoutParams(separatorLayoutParam);
        ctaImage = createCtaView();
        progressView = createProgressView();
        closeButton = createCloseButton();
        // The add order sets the z-order. Bottom to top: background, cover, separator, CTA,
        // progress, close button, countdown, marquee.
        contentView.addView(background);
        contentView.addView(coverView);
        contentView.addView(separatorView);
        if (ctaImage != null) {
            contentView.addView(ctaImage);
        }
        contentView.addView(progressView);
        if (closeButton != null) {
            contentView.addView(closeButton);
        }
        if (hasCountdown) {
            countdownView = createCountdownView();
            contentView.addView(countdownView);
            observers.add(countdownView);
        }
        observers.add(progressView);
        if (closeButton != null) {
            observers.add(closeButton);
        }

        // Same marquee geometry as the other splash cards. A null marquee is neither added nor
        // observed.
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
        // Only the timers start here; unlike AppCardSplash, progress is not reset on show.
        startTimers();
    }

    @Override
    protected void onHide() {
        super.onHide();
        stopTimers();
    }

    /**
     * Each call returns a new SplashCustomCard.
     */
    public static class Factory implements CardFactory {
        @Override
        public AdPlayer create(Activity activity, AdFormat adFormat, ADProfile profile,
                CardFactory.CardEventListener eventListener) {
            return new SplashCustomCard(activity, adFormat, profile, eventListener);
        }
    }

}
