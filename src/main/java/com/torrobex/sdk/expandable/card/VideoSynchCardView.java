/*
 * Plays a splash-style video card that shows up to three endcard images over the bottom of the
 * body and switches between them as playback advances. initEndCards runs from the constructor and
 * builds presentationTimes from the profile. addContent later builds the matching endCardViews,
 * stacks all views and registers a progress listener. On each tick the listener compares the
 * played milliseconds with the next endcard's time, fading in middle endcards and flipping to the
 * last one, then returns to the first endcard once playback is back under one second.
 */
package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.torrobex.sdk.expandable.card.CardFactory.CardEventListener;
import com.torrobex.sdk.layout.ScreenLayout.Dimension;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.AssetType;
import com.torrobex.sdk.model.ADProfile.ProfileFlag;
import com.torrobex.sdk.model.ADProfile.VideoAsset;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.view.FixedImageView;

import java.util.ArrayList;

public class VideoSynchCardView extends BaseCard {
    public static class VideoCardFactory implements CardFactory {
        @Override
        public AdPlayer create(Activity activity, AdFormat adFormat, ADProfile adProfile, CardEventListener listener) {
            return new VideoSynchCardView(activity, adFormat, adProfile, listener);
        }
    }

    /**
     * Entry i holds the switch time for endCardViews entry i. Both lists are built from
     * ENDCARD1..3 in the same order under the same profile.hasAsset check, so their sizes and
     * indexes must stay aligned.
     */
    private ArrayList<Integer> presentationTimes = null;
    /**
     * Null until addContent fills it through createEndCardViews; showCurrentEndCard does nothing
     * while it is null.
     */
    private ArrayList<FixedImageView> endCardViews = null;
    /**
     * A white view the size of one endcard, pinned to the bottom and stacked under the endcards.
     * It is made visible just before the flip to the last endcard, so the area behind the rotating
     * card shows white.
     */
    private View overlayView = null;
    /**
     * Holds the animator started most recently, which is either a fade or one stage of the flip,
     * so cancelAnimation stops whichever transition is running.
     */
    private ViewPropertyAnimator animator = null;
    /**
     * Set once the last endcard is current. While it is set, ticks at 1000 ms or more are ignored,
     * and the first tick below 1000 ms returns the card to endcard 0.
     */
    private boolean restartPending = false;
    /**
     * -1 when there are no endcards, which makes onProgress return at once. Otherwise it is an
     * index into both presentationTimes and endCardViews.
     */
    private int currentIndex = -1;

    public VideoSynchCardView(Activity activity, AdFormat adFormat, ADProfile adProfile, CardEventListener listener) {
        super(activity, adFormat, adProfile, listener);
        // Times are computed here, before any view exists; addContent builds the views later.
        initEndCards();
    }

    @Override
    protected boolean isSplashLayout() {
        return true;
    }

    /**
     * Casts the VIDEO asset to VideoAsset. The result is mixed into presentation times that
     * onProgress compares with milliseconds played.
     */
    private int getVideoDuration() {
        return ((VideoAsset) profile.getAsset(AssetType.VIDEO)).getDuration();
    }

    /**
     * Collects presentation times only for endcards where profile.hasAsset returns true, flooring
     * each one to an int.
     */
    private void initEndCards() {
        // List indexes are compacted. With only ENDCARD2 and ENDCARD3 present, entry 0 holds
        // PRESENTATION_TIME2 and entry 1 holds PRESENTATION_TIME3.
        presentationTimes = new ArrayList<>();
        if (profile.hasAsset(AssetType.ENDCARD1)) {
            presentationTimes.add((int) Math.floor(profile.getFlagValue(ProfileFlag.PRESENTATION_TIME1)));
        }
        if (profile.hasAsset(AssetType.ENDCARD2)) {
            presentationTimes.add((int) Math.floor(profile.getFlagValue(ProfileFlag.PRESENTATION_TIME2)));
        }
        if (profile.hasAsset(AssetType.ENDCARD3)) {
            presentationTimes.add((int) Math.floor(profile.getFlagValue(ProfileFlag.PRESENTATION_TIME3)));
        }

        if (presentationTimes.size() > 0) {
            currentIndex = 0;

            // spread endcards without a presentation time evenly over the video
            int videoDuration = getVideoDuration();
            // Entry 0 is skipped because onProgress only reads the time of the next endcard, at
            // index 1 or above; the first endcard shows from the start.
            for (int i = 0; i < presentationTimes.size(); i++) {
                if (i > 0 && presentationTimes.get(i) == 0) {
                    // Example: two endcards with times 0 and 0 and a video duration of 10000 give
                    // entry 1 = floor(1 / 2 * 10000) = 5000. A nonzero time is kept unchanged.
                    presentationTimes.set(i, (int) Math.floor((float) i / (float) presentationTimes.size() * (float) videoDuration));
                }
            }
        } else {
            // no endcards? skip all timeline events
            currentIndex = -1;
        }
    }

    /**
     * Formats other than these four get a body height of 0. A banner's endcards fill it.
     */
    @Override
    protected int getBodyHeight() {
        switch (adFormat) {
            case MULTIOFFER:
                return dimensionProvider.getDimension(Dimension.MO_VIDEO_SYNCHCARD_BODY_HEIGHT);
            case SPLASH:
                return dimensionProvider.getDimension(Dimension.SO_VIDEO_SYNCHCARD_BODY_HEIGHT);
            case VIEW:
                return dimensionProvider.getDimension(Dimension.FLIP_VIDEO_SYNCHCARD_BODY_HEIGHT);
            case BANNER:
                return dimensionProvider.getDimension(Dimension.BANNER_HEIGHT);
            default:
                return 0;
        }
    }

    /**
     * Height of each endcard view and of overlayView. For BANNER it equals the body height, so an
     * endcard covers the whole banner.
     */
    private int getCardHeight() {
        switch (adFormat) {
            case MULTIOFFER:
                return dimensionProvider.getDimension(Dimension.MO_VIDEO_SYNCHCARD_CARD_HEIGHT);
            case SPLASH:
                return dimensionProvider.getDimension(Dimension.SO_VIDEO_SYNCHCARD_CARD_HEIGHT);
            case VIEW:
                return dimensionProvider.getDimension(Dimension.FLIP_VIDEO_SYNCHCARD_CARD_HEIGHT);
            case BANNER:
                return dimensionProvider.getDimension(Dimension.BANNER_HEIGHT);
            default:
                return 0;
        }
    }

    /**
     * Used for both the cover and the dim layer: content width by body height, with FIT_START
     * keeping the image at the top-left.
     */
    private FixedImageView createCoverView() {
        FixedImageView view = new FixedImageView(activity, getContentWidth(), getBodyHeight());
        view.setScaleType(ImageView.ScaleType.FIT_START);
        return view;
    }

    /**
     * Each call makes a new LayoutParams, so every view gets its own instance. Only the side
     * margins are set; otherwise the view fills its parent.
     */
    private RelativeLayout.LayoutParams createFullLayoutParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = params.rightMargin = getMargin();
        return params;
    }

    private ArrayList<FixedImageView> createEndCardViews() {
        // Same order and same hasAsset test as initEndCards, so view i matches presentationTimes
        // entry i.
        final AssetType[] NEE_ENDCARD_ASSETS = {
                AssetType.ENDCARD1,
                AssetType.ENDCARD2,
                AssetType.ENDCARD3};

        int width = getContentWidth();
        int height = getCardHeight();
        ArrayList<FixedImageView> ret = new ArrayList<FixedImageView>();

        for (AssetType t : NEE_ENDCARD_ASSETS) {
            if (profile.hasAsset(t)) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        height);
                // Each endcard is card height, pinned to the bottom of the root, and uses the
                // shared clickListener.
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.leftMargin = params.rightMargin = getMargin();

                FixedImageView v = new FixedImageView(activity, width, height);
                v.setScaleType(ImageView.ScaleType.FIT_START);
                v.setLayoutParams(params);
                v.setOnClickListener(clickListener);
                bindView(t, v);
                ret.add(v);
            }
        }

        return ret;
    }

    @Override
    public void addContent(RelativeLayout rootView) {
        super.addContent(rootView);

        background = createBackground(getContentWidth(), getBodyHeight());
        background.setLayoutParams(createFullLayoutParams());

        coverView = createCoverView();
        coverView.setLayoutParams(createFullLayoutParams());
        bindView(AssetType.COVER, coverView);

        dimImage = createCoverView();
        dimImage.setLayoutParams(createFullLayoutParams());
        dimImage.setBackgroundColor(Color.BLACK);
        // Drawable alpha runs from 0 to 255, so 50 gives a black layer at about 20 percent opacity
        // over the cover.
        dimImage.getBackground().setAlpha(50);
        dimImage.setOnClickListener(createClickListener());

        // overlayView is view of at bottom to cover the endcard view of previous card
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                getCardHeight());
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.leftMargin = params.rightMargin = getMargin();
        overlayView = new View(activity);
        overlayView.setBackgroundColor(Color.WHITE);
        overlayView.setVisibility(View.INVISIBLE);
        overlayView.setLayoutParams(params);

        // endcard views
        endCardViews = createEndCardViews();
        // This runs before the views are added, so only the endcard at currentIndex is VISIBLE and
        // the rest are GONE. With no endcards the list is empty and nothing changes.
        showCurrentEndCard();

        progressView = createProgressView();
        closeButton = createCloseButton();
        countdownView = createCountdownView();

        // Z-order follows these addView calls: background, cover, dim layer, overlay and the
        // endcards in index order, then progress, close, countdown, replay and marquee on top.
        rootView.addView(background);
        rootView.addView(coverView);
        rootView.addView(dimImage);
        rootView.addView(overlayView);
        for (FixedImageView cardView : endCardViews) {
            rootView.addView(cardView);
        }
        rootView.addView(progressView);
        if (closeButton != null) {
            rootView.addView(closeButton);
        }
        rootView.addView(countdownView);
        observers.add(countdownView);
        if (showReplay) {
            replayButton = createReplayButton();
            rootView.addView(replayButton);
            observers.add(replayButton);
        }

        progressListener = new ProgressListener() {
            @Override
            public void onProgress(int millisecondsPlayed) {
                if (!isShown()) return;
                // Ticks are ignored while isShown() returns false, so no transition starts then.
                if (currentIndex == -1) return;  // no endcards

                //
                // setup restart state
                //
                if (currentIndex == endCardViews.size() - 1) {
                    // Reaching the last endcard arms the restart. With a single endcard this holds
                    // from the first tick.
                    restartPending = true;
                }

                // Example: three endcards timed 0, 3000 and 6000. After the flip at 6000 the index
                // is 2, so every tick at 1000 ms or more returns here, and a tick at 400 ms resets
                // to endcard 0.
                if (restartPending) {
                    // check if we should restart?
                    if (millisecondsPlayed >= 1000) {
                        return;
                    }
                    currentIndex = 0;
                    restartPending = false;
                    showCurrentEndCard();
                }

                // a single endcard has nothing to transit to
                if (currentIndex + 1 >= presentationTimes.size()) {
                    return;
                }

                //
                // we need to transit one endcard to another?
                //
                if (millisecondsPlayed >= presentationTimes.get(currentIndex + 1)) {
                    currentIndex++;
                    // The last of two or three endcards flips in, and any other new endcard fades
                    // in. With two endcards, index 1 is the last, so the only switch is a flip.
                    if (currentIndex == endCardViews.size() - 1 && endCardViews.size() != 1) {
                        overlayView.setVisibility(View.VISIBLE);

                        final View v1 = endCardViews.get(currentIndex - 1);
                        final View v2 = endCardViews.get(currentIndex);
                        // First half of the flip: v1 turns by -90 degrees over 800 ms until it is
                        // edge-on.
                        animator = ViewPropertyAnimator.animate(v1).rotationYBy(-90.0F).setDuration(800L).setListener(new Animator.AnimatorListener() {

                            @Override
                            public void onAnimationStart(Animator aAnimator) {
                                // v2 is hidden and set to 90 degrees, so the second half can turn
                                // it by -90 back to flat.
                                v2.setVisibility(FixedImageView.GONE);
                                ViewHelper.setRotationY(v2, 90.0F);
                            }

                            @Override
                            public void onAnimationRepeat(Animator aAnimator) {
                            }

                            @Override
                            public void onAnimationEnd(Animator aAnimator) {
                                // v1 is hidden and set back to 0 degrees, so it is flat when a
                                // restart shows it again.
                                v1.setVisibility(FixedImageView.GONE);
                                ViewHelper.setRotationY(v1, 0.0F);
                                v2.setVisibility(FixedImageView.VISIBLE);

                                // Second half of the flip, another 800 ms. The field now holds
                                // this animator, so cancelAnimation stops this stage rather than
                                // the finished first one.
                                animator = ViewPropertyAnimator.animate(v2).rotationYBy(-90.0F).setDuration(800L).setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator aAnimator) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator aAnimator) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator aAnimator) {
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator aAnimator) {
                                    }

                                });
                            }

                            @Override
                            public void onAnimationCancel(Animator aAnimator) {
                                // Cancelling the first half puts v1 flat again and leaves v2
                                // hidden at -90 degrees.
                                ViewHelper.setRotationY(v1, 0.0F);
                                v2.setVisibility(FixedImageView.GONE);
                                ViewHelper.setRotationY(v2, -90.0F);
                            }

                        });
                    } else {
                        // show new endcard
                        final View v = endCardViews.get(currentIndex);
                        // The new card starts transparent but visible and fades to full opacity
                        // over 1500 ms. The previous endcard, added earlier, stays visible beneath
                        // it.
                        ViewHelper.setAlpha(v, 0.0F);
                        v.setVisibility(View.VISIBLE);
                        animator = ViewPropertyAnimator.animate(v).alpha(1.0F).setDuration(1500L).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator aAnimator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator aAnimator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator aAnimator) {
                                // Reads currentIndex when the fade ends and hides the card just
                                // before it. The guard keeps index 0 from reading index -1.
                                if (currentIndex > 0) {
                                    endCardViews.get(currentIndex - 1).setVisibility(FixedImageView.GONE);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator aAnimator) {

                            }
                        });
                    }
                }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onStop() {
            }
        };
        observers.add(progressListener);

        observers.add(progressView);
        if (closeButton != null) {
            observers.add(closeButton);
        }

        // Marquee sizes come from the splash dimensions whatever the ad format.
        int marqueeTextSize = dimensionProvider.getDimension(Dimension.SPLASH_MARQUEE_TEXT_SIZE);
        int marqueeTextHeight = dimensionProvider.getDimension(Dimension.SPLASH_MARQUEE_TEXT_HEIGHT);
        int marqueeMarginLeft = dimensionProvider.getDimension(Dimension.SPLASH_MARQUEE_MARGIN_LEFT);
        int marqueeMarginRight = dimensionProvider.getDimension(Dimension.SPLASH_MARQUEE_MARGIN_RIGHT);
        int marqueeMarginTop = dimensionProvider.getDimension(Dimension.SPLASH_MARQUEE_MARGIN_TOP);
        int marqueeChangePosition = dimensionProvider.getDimension(Dimension.MARQUEE_CHANGE_POSITION);
        marqueeView = createMarquee(getContentWidth(),
                marqueeTextSize,
                marqueeTextHeight,
                marqueeMarginLeft,
                marqueeMarginRight,
                marqueeMarginTop,
                marqueeChangePosition);
        // When createMarquee returns null, no marquee is added or observed.
        if (marqueeView != null) {
            observers.add(marqueeView);
            rootView.addView(marqueeView);
        }
    }

    /**
     * Makes the endcard at currentIndex VISIBLE and sets every other one to GONE. With
     * currentIndex at -1, all are GONE.
     */
    private void showCurrentEndCard() {
        if (endCardViews != null) {
            for (int i = 0; i < endCardViews.size(); i++) {
                if (i == currentIndex) {
                    // show
                    endCardViews.get(i).setVisibility(View.VISIBLE);
                } else {
                    // hide
                    endCardViews.get(i).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Only the animator held in the field is cancelled. A null field means no transition has
     * started yet.
     */
    private void cancelAnimation() {
        if (animator != null) {
            synchronized (animator) {
                animator.cancel();
            }
        }
    }

    /**
     * Stops any transition and calls resetProgress and resetMarquee. It then returns to the first
     * endcard, or to -1 without endcards, and clears restartPending.
     */
    @Override
    protected void resetState() {
        super.resetState();
        cancelAnimation();
        resetProgress();
        resetMarquee();
        restartPending = false;
        if (presentationTimes.size() > 0) {
            currentIndex = 0;
        } else {
            currentIndex = -1;
        }
        showCurrentEndCard();
    }

    /**
     * Like resetState, but it pauses progress instead of resetting it, leaves restartPending as it
     * is, and ends by calling startPlayback.
     */
    @Override
    protected void restartState() {
        super.restartState();
        cancelAnimation();
        pauseProgress();
        resetMarquee();
        if (presentationTimes.size() > 0) {
            currentIndex = 0;
        } else {
            currentIndex = -1;
        }
        showCurrentEndCard();
        startPlayback();
    }
}
