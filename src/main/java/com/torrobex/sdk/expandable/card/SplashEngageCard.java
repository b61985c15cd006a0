/*
 * Builds a splash card whose optional cover fills the body and whose optional engage area is a
 * plain, clickable View placed over the cover. The area's position and size come from the
 * profile's engage info, scaled to the screen width. addContent creates and stacks the views and
 * registers the progress view, close button, countdown and marquee in observers. onShow makes the
 * engage area visible and onHide hides it, alongside starting and stopping the timers.
 */
package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.torrobex.sdk.layout.ScreenLayout.Dimension;
import com.torrobex.sdk.view.FixedImageView;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.AssetType;
import com.torrobex.sdk.model.ADProfile.EngageInfo.EngageArea;
import com.torrobex.sdk.model.AdFormat;

public class SplashEngageCard extends BaseCard {

    /**
     * Each call returns a new SplashEngageCard.
     */
    public static class Factory implements CardFactory {
        @Override
        public AdPlayer create(Activity activity, AdFormat adFormat, ADProfile profile,
                CardFactory.CardEventListener eventListener) {
            return new SplashEngageCard(activity, adFormat, profile, eventListener);
        }
    }

    public SplashEngageCard(Activity activity, AdFormat adFormat, ADProfile profile,
            CardFactory.CardEventListener eventListener) {
        super(activity, adFormat, profile, eventListener);
    }

    /**
     * engageView is null when the engage info lacks the ENGAGE_AREA flag, and every use checks for
     * that. engageArea holds the unscaled values it was built from.
     */
    private View engageView = null;
    private EngageArea engageArea = null;

    /**
     * Returns null without the ENGAGE_AREA flag. getEngageInfo is used with no null check. The
     * view has no background, so it is an invisible tap target placed by left and top margins from
     * the parent's top-left corner.
     */
    private View createEngageArea() {
        View view = null;
        if (profile.getEngageInfo().hasFlag(ADProfile.ProfileFlag.ENGAGE_AREA)) {
            engageArea = profile.getEngageInfo().getEngageArea();
            // Engage area values are scaled against a reference size of 720
            final float scale = dimensionProvider.getWidth() / 720.0F;
            // For example, if getWidth() returns 1080 the factor is 1.5, so a 200x100 area at (40,
            // 60) becomes 300x150 at (60, 90). The int casts drop fractions.
            RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
                    (int) (engageArea.getWidth() * scale),
                    (int) (engageArea.getHeight() * scale));
            layoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParam.leftMargin = (int) (engageArea.getLeft() * scale);
            layoutParam.topMargin = (int) (engageArea.getTop() * scale);
            view = new View(activity);
            view.setLayoutParams(layoutParam);
        }
        return view;
    }

    /**
     * Makes an image of content width by body height, drawn from the top-left, using the shared
     * fill-parent params.
     */
    private FixedImageView createCoverView() {
        FixedImageView view = new FixedImageView(activity, getContentWidth(), getBodyHeight());
        view.setScaleType(ScaleType.FIT_START);
        view.setLayoutParams(createLayoutParams());
        return view;
    }

    /**
     * Fills the parent, inset left and right by getMargin, for both the background and the cover.
     */
    private RelativeLayout.LayoutParams createLayoutParams() {
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParam.leftMargin = layoutParam.rightMargin = getMargin();
        return layoutParam;
    }

    @Override
    public void addContent(RelativeLayout contentView) {
        super.addContent(contentView);
        background = createBackground(getContentWidth(), getBodyHeight());
        background.setLayoutParams(createLayoutParams());

        // The cover is optional. Without a COVER asset none is created here, and the null check
        // below skips adding it.
        if (profile.hasAsset(AssetType.COVER)) {
            coverView = createCoverView();
            bindView(AssetType.COVER, coverView);
        }

        progressView = createProgressView();
        closeButton = createCloseButton();
        contentView.addView(background);
        if (coverView != null) {
            contentView.addView(coverView);
        }
        // The engage area is added after the cover, so it lies above it and receives taps there.
        // It stays below the progress view, close button, countdown and marquee, which are added
        // later.
        engageView = createEngageArea();
        if (engageView != null) {
            engageView.setOnClickListener(clickListener);
            contentView.addView(engageView);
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
        startTimers();
        // The engage area is shown, and tappable, only while the video plays; onHide hides it
        // again.
        if (engageView != null) {
            engageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onHide() {
        super.onHide();
        if (engageView != null) {
            engageView.setVisibility(View.GONE);
        }
        stopTimers();
    }

    /**
     * Marks this card as using the splash layout, as the other splash cards do.
     */
    @Override
    protected boolean isSplashLayout() {
        return true;
    }
}
