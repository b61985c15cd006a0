/*
 * Builds a splash card with a cover image and an end-card image that slides up over the bottom of
 * the cover once video progress reaches a presentation time. The constructor computes that time.
 * addContent builds the views and registers a progress listener that runs the slide at most once
 * per show, guarded by animationDone. onShow re-arms the trigger and hides the end card. onHide
 * either shows the end card and posts slideInAction 2000 ms later when pendingShow is set, or
 * otherwise resets progress and hides the card. slideInAction and the progress listener both move
 * endCardView by the height from getEndCardHeight.
 */
package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.torrobex.sdk.layout.ScreenLayout.Dimension;
import com.torrobex.sdk.view.FixedImageView;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.AssetType;
import com.torrobex.sdk.model.ADProfile.EndCardInfo;
import com.torrobex.sdk.model.ADProfile.VideoAsset;
import com.torrobex.sdk.model.AdFormat;

public class SplashEndCard extends BaseCard {

    public static class Factory implements CardFactory {
        @Override
        public AdPlayer create(Activity activity, AdFormat adFormat, ADProfile profile,
                CardEventListener eventListener) {
            return new SplashEndCard(activity, adFormat, profile, eventListener);
        }
    }

    /**
     * Created in addContent. onShow, onHide and both animations dereference it, so addContent must
     * run first.
     */
    protected FixedImageView endCardView = null;
    /**
     * Progress value at which the end card slides in. It is set once in the constructor.
     */
    private int showDelayMs = 0;
    /**
     * Set when the slide starts, so the slide runs once per show; onShow clears it.
     */
    private boolean animationDone = false;

    public SplashEndCard(Activity activity, AdFormat adFormat, ADProfile profile,
            CardFactory.CardEventListener eventListener) {
        super(activity, adFormat, profile, eventListener);
        // Without the PRESENTATION_TIME1 flag, the trigger is 3000 before the video's end: a
        // duration of 15000 gives 12000. A duration under 3000 gives a negative trigger, which any
        // non-negative progress already meets. This path expects a VideoAsset under VIDEO. With
        // the flag set, its value is floored instead, so 4500.7 becomes 4500.
        if (!profile.hasFlag(ADProfile.ProfileFlag.PRESENTATION_TIME1)) {
            VideoAsset video = (VideoAsset) profile.getAsset(AssetType.VIDEO);
            showDelayMs = video.getDuration() - 3000;
        } else {
            showDelayMs = (int) Math.floor(profile
                    .getFlagValue(ADProfile.ProfileFlag.PRESENTATION_TIME1));
        }
    }

    /**
     * Scales the end card's native size to the content width while keeping its aspect ratio. For
     * example, content width 1080 with a 720x240 end card gives scale 1.5 and height 360. The int
     * cast drops fractions.
     */
    private int getEndCardHeight() {
        final int width = getContentWidth();
        final EndCardInfo info = (EndCardInfo) profile
                .getAsset(AssetType.ENDCARD1);
        final float scale = (float) width / (float) info.getWidth();
        return (int) ((float) info.getHeight() * scale);
    }

    /**
     * Creates a bottom-aligned image of content width by scaled height, with the shared side
     * margins. addContent gives it the click listener and keeps it GONE until the trigger fires.
     */
    private FixedImageView createEndCard() {
        int width = getContentWidth();
        final int height = getEndCardHeight();
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, height);
        layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParam.leftMargin = layoutParam.rightMargin = getMargin();
        FixedImageView view = new FixedImageView(activity, width, height);
        view.setScaleType(ScaleType.FIT_START);
        view.setLayoutParams(layoutParam);
        bindView(AssetType.ENDCARD1, view);
        return view;
    }

    private FixedImageView createCoverView() {
        FixedImageView view = new FixedImageView(activity, getContentWidth(), getBodyHeight());
        view.setScaleType(ScaleType.FIT_START);
        view.setLayoutParams(createLayoutParams());
        return view;
    }

    /**
     * Unlike the other splash cards, these params use the explicit content width and body height
     * instead of MATCH_PARENT.
     */
    private RelativeLayout.LayoutParams createLayoutParams() {
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
                getContentWidth(), getBodyHeight());
        layoutParam.leftMargin = layoutParam.rightMargin = getMargin();
        return layoutParam;
    }

    @Override
    public void addContent(RelativeLayout contentView) {
        super.addContent(contentView);
        background = createBackground(getContentWidth(), getBodyHeight());
        background.setLayoutParams(createLayoutParams());

        // The cover is always created and bound; there is no COVER check.
        coverView = createCoverView();
        bindView(AssetType.COVER, coverView);
        endCardView = createEndCard();
        endCardView.setOnClickListener(clickListener);
        endCardView.setVisibility(View.GONE);
        progressView = createProgressView();
        closeButton = createCloseButton();
        // The end card is added after the cover, so when visible it sits over the cover's bottom,
        // but it stays below the progress view, close button, countdown and marquee.
        contentView.addView(background);
        contentView.addView(coverView);
        contentView.addView(endCardView);
        contentView.addView(progressView);
        if (closeButton != null) {
            contentView.addView(closeButton);
        }
        if (hasCountdown) {
            countdownView = createCountdownView();
            contentView.addView(countdownView);
            observers.add(countdownView);
        }

        // Only onProgress does any work; the other callbacks are empty.
        progressListener = new ProgressListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
            }

            @Override
            public void onProgress(int progress) {
                // No end card is brought in while the card is not shown.
                if (!isShown()) {
                    return;
                }
                // Bring in the end card once playback reaches the presentation time
                if (progress >= showDelayMs && !animationDone) {
                    // Pushes the card down by its own height so it starts just below its
                    // bottom-aligned spot, makes it visible, then animates it up by the same
                    // amount over 1000 ms so it rests at translation 0.
                    final int height = getEndCardHeight();
                    endCardView.setVisibility(View.GONE);
                    ViewHelper.setTranslationY(endCardView, height);
                    endCardView.setVisibility(View.VISIBLE);
                    ViewPropertyAnimator.animate(endCardView).translationYBy(-height).setDuration(1000L)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    ViewHelper.setTranslationY(endCardView, -height);
                                }

                            });
                    // Set as soon as the slide starts, not when it ends, so progress ticks during
                    // the 1000 ms slide do not start it again.
                    animationDone = true;
                }
            }

            @Override
            public void onComplete() {
            }
        };
        observers.add(progressListener);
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
        // Each show starts with the end card hidden, no slide-in left from a hide, and the trigger
        // re-armed.
        handler.removeCallbacks(slideInAction);
        endCardView.setVisibility(View.GONE);
        animationDone = false;
    }

    @Override
    protected void onHide() {
        super.onHide();
        stopTimers();
        // Any slide already queued is removed first, so at most one is pending. When pendingShow
        // is set it is cleared here, the end card is shown, and the slide runs 2000 ms later.
        handler.removeCallbacks(slideInAction);
        if (pendingShow) {
            pendingShow = false;
            endCardView.setVisibility(View.VISIBLE);
            handler.postDelayed(slideInAction, 2000L);
        } else {
            resetProgress();
            endCardView.setVisibility(View.GONE);
        }
    }

    /**
     * Animates the end card to a translation equal to its own height over 500 ms and calls
     * onEndCardShown when the animation ends. A cancel jumps straight to that same translation.
     */
    private Runnable slideInAction = new Runnable() {
        @Override
        public void run() {
            final int height = getEndCardHeight();
            ViewPropertyAnimator.animate(endCardView).translationY(height).setDuration(500L)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            onEndCardShown();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            ViewHelper.setTranslationY(endCardView, height);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                    });
        }
    };

}
