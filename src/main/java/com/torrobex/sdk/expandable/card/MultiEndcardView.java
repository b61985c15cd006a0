package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.graphics.Color;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.torrobex.sdk.layout.ScreenLayout.Dimension;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.AssetType;
import com.torrobex.sdk.model.ADProfile.EndCardInfo;
import com.torrobex.sdk.model.ADProfile.ProfileFlag;
import com.torrobex.sdk.model.AdFormat;

import java.util.ArrayList;

/**
 * Video card with up to three endcards stacked in a strip below the view with id 100. Playback
 * progress chooses which endcard shows.
 */
public class MultiEndcardView extends BaseVideoCard {

    /**
     * One time per endcard asset present, in ENDCARD1..3 order. Index i matches endcardViews index
     * i.
     */
    private ArrayList<Integer> presentationTimes = null;
    private ArrayList<ImageView> endcardViews = null;
    private ViewPropertyAnimator animator = null;
    /**
     * -1 means no endcard is shown.
     */
    private int currentIndex = -1;
    /**
     * -1 before the first tick, so the first progress value is never taken as playback going
     * backwards.
     */
    private int lastProgress = -1;
    private RelativeLayout slideContainer = null;

    private int getVideoDuration()
    {
        int duration = ((ADProfile.VideoAsset)this.profile
                .getAsset(ADProfile.AssetType.VIDEO)).getDuration();
        return duration;
    }

    private RelativeLayout.LayoutParams createSlideLayoutParams()
    {
        int width =this.bodyWidth;
        // The strip height is a fixed dimension and does not scale with bodyWidth.
        int height = this.dimensionProvider.getDimension(Dimension.EXPANDABLE_VIDEO_SYNCHCARD_HEIGHT);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        // placed below the view with id 100
        params.addRule(RelativeLayout.BELOW, 100);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        return params;
    }

    private RelativeLayout.LayoutParams createFullLayoutParams()
    {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        return params;
    }

    public static class MultiEndcardFactory implements CardFactory {

        @Override
        public AdPlayer create(Activity activity
                , AdFormat format
                , ADProfile profile
                , CardFactory.CardEventListener listener) {
            return new MultiEndcardView(activity, format, profile, listener);
        }
    }

    private MultiEndcardView(Activity activity
            , AdFormat format
            , ADProfile profile
            , CardFactory.CardEventListener listener) {
        super(activity, format, profile, listener);
        this.presentationTimes = new ArrayList<Integer>();

        if(this.profile.hasAsset(AssetType.ENDCARD1))
        {
            // Flag values are floored to whole units, the same units that are compared with
            // progress later.
            this.presentationTimes.add((int)Math.floor(this.profile
                    .getFlagValue(ProfileFlag.PRESENTATION_TIME1)));
        }

        if(this.profile.hasAsset(AssetType.ENDCARD2))
        {
            this.presentationTimes.add((int)Math.floor(this.profile
                    .getFlagValue(ProfileFlag.PRESENTATION_TIME2)));
        }

        if(this.profile.hasAsset(AssetType.ENDCARD3))
        {
            this.presentationTimes.add((int)Math.floor(this.profile
                    .getFlagValue(ProfileFlag.PRESENTATION_TIME3)));
        }

        if (this.presentationTimes.size() > 0) {
            this.currentIndex = 0;
            int duration = this.getVideoDuration();
            // spread endcards without an explicit time evenly over the video
            for (int i = 0; i < this.presentationTimes.size(); i++) {
                if (i > 0 && this.presentationTimes.get(i) == 0) {
                    this.presentationTimes.set(i,
                            (int) Math.floor(((float) i) / this.presentationTimes.size() * duration));
                }
            }
        } else {
            this.currentIndex = -1;
        }
    }

    @Override
    protected void onLayoutReady(RelativeLayout extraContainerLayout) {

        super.onLayoutReady(extraContainerLayout);

        this.container = this.createVideoContainer(this.videoView);

        this.thumbView = this.createCoverView();

        this.actionHandler = this.createCtaButton();

        this.countdownView = this.createCountdownView();

        ImageView endcardImage = null;
        // Same order as the constructor, so endcardViews and presentationTimes line up index for
        // index.
        AssetType[] keys = { AssetType.ENDCARD1, AssetType.ENDCARD2, AssetType.ENDCARD3 };

        this.endcardViews = new ArrayList<ImageView>();
        for (AssetType key : keys) {
            if (this.profile.hasAsset(key)) {
                RelativeLayout.LayoutParams params = this.createFullLayoutParams();
                endcardImage = new ImageView(this.activity);
                endcardImage.setScaleType(ImageView.ScaleType.FIT_START);
                endcardImage.setLayoutParams(params);
                endcardImage.setOnClickListener(this.clickListener);
                this.bindView(key, endcardImage);
                this.endcardViews.add(endcardImage);
            }
        }

        // Only the endcard at currentIndex starts visible. With no endcards, the list is just
        // empty.
        this.updateVisibility();

        this.slideContainer = new RelativeLayout(this.activity);
        this.slideContainer.setId(5000);
        this.slideContainer.setLayoutParams(this.createSlideLayoutParams());
        this.slideContainer.setBackgroundColor(Color.WHITE);

        extraContainerLayout.addView(this.container);
        this.container.addView(this.actionHandler);
        this.container.addView(this.countdownView);

        extraContainerLayout.addView(this.thumbView);

        // All endcards fill the strip and overlap, so visibility alone decides which one is seen.
        for (ImageView endcardView : this.endcardViews) {
            this.slideContainer.addView(endcardView);
        }

        extraContainerLayout.addView(this.slideContainer);

        this.progressListener = new ProgressListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int progress) {

                // Progress is ignored while the card is not shown.
                if (!isShown()) {
                    return;
                }

                // no endcards: nothing to switch
                if (endcardViews.isEmpty()) {
                    return;
                }

                // playback went backwards: end a running step and show the first endcard again
                if (lastProgress > progress) {
                    cancelAnimator();
                    if (currentIndex >= 0) {
                        endcardViews.get(currentIndex).setVisibility(View.GONE);
                    }
                    endcardViews.get(0).setVisibility(View.VISIBLE);
                    currentIndex = 0;
                    lastProgress = progress;
                    return;
                }

                lastProgress = progress;
                // Advances at most one endcard per tick. A jump past several times catches up one
                // step per progress call.
                if (currentIndex < endcardViews.size() - 1
                        && progress >= presentationTimes.get(currentIndex + 1)) {
                    currentIndex++;
                    // Reaching the last of two or more endcards chains two 800 steps: one on the
                    // previous view, then one on the next. Every other advance uses a single 1500
                    // step.
                    if (currentIndex == endcardViews.size() - 1 && endcardViews.size() != 1) {

                        final View previousView = endcardViews.get(currentIndex - 1);

                        final View nextView = endcardViews.get(currentIndex);
                        animator = ViewPropertyAnimator.animate(previousView).rotationYBy(-90).setDuration(800)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        // The next view stays hidden until the previous view's
                                        // step ends.
                                        nextView.setVisibility(View.GONE);
                                        ViewHelper.setRotationY(nextView, 90);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // The views swap only when the first step ends, then the
                                        // second step starts on the new view.
                                        previousView.setVisibility(View.GONE);
                                        ViewHelper.setRotationY(previousView, 0);
                                        nextView.setVisibility(View.VISIBLE);
                                        animator = ViewPropertyAnimator.animate(nextView).rotationYBy(-90).setDuration(800)
                                                .setListener(new Animator.AnimatorListener() {
                                                    @Override
                                                    public void onAnimationStart(
                                                            Animator animation) {

                                                    }
                                                    @Override
                                                    public void onAnimationRepeat(
                                                            Animator animation) {
                                                    }
                                                    @Override
                                                    public void onAnimationEnd(
                                                            Animator animation) {
                                                    }

                                                    @Override
                                                    public void onAnimationCancel(
                                                            Animator animation) {
                                                    }
                                                });
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                        // On cancel, both views are reset and the next view is
                                        // hidden again.
                                        ViewHelper.setRotationY(previousView, 0);
                                        nextView.setVisibility(View.GONE);
                                        ViewHelper.setRotationY(nextView, -90);
                                    }
                                });
                    } else {
                        final View nextView = endcardViews.get(currentIndex);
                        // The next view is shown above the current one while its step runs.
                        ViewHelper.setAlpha(nextView, 0f);
                        nextView.setVisibility(View.VISIBLE);
                        animator = ViewPropertyAnimator.animate(nextView).alpha(1).setDuration(1500).setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // Reads currentIndex when the step ends, not when it
                                        // started, so a later change picks which view is hidden.
                                        if (currentIndex > 0) {
                                            endcardViews.get(currentIndex - 1)
                                                    .setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                    }
                                });

                    }
                }
            }

            @Override
            public void onStop() {

            }

            @Override
            public void onComplete() {

            }
        };

        this.marquee = this.createMarquee();
        if (this.marquee != null) {
            extraContainerLayout.addView(this.marquee);
            this.observers.add(this.marquee);
        }

        this.observers.add(this.countdownView);
        // Registered as an observer so it receives the playback progress calls.
        this.observers.add(this.progressListener);
        this.observers.add(this.actionHandler);

        this.addShadows(extraContainerLayout);

    }

    @Override
    protected void relayout() {

        super.relayout();

        this.container.setLayoutParams(this.createContainerParams());

        // 200 is the id given to the video view inside the container
        this.videoView = (TextureView) this.container.findViewById(200);
        if (this.videoView != null) {
            this.videoView.setLayoutParams(this.createVideoParams());
        }

        this.thumbView.setLayoutParams(this.createCoverParams());

        this.slideContainer.setLayoutParams(this.createSlideLayoutParams());

        if(this.endcardViews != null && this.endcardViews.size() > 0)
        {
            for(ImageView endcard : this.endcardViews)
            {
                endcard.setLayoutParams(this.createFullLayoutParams());
            }
        }

    }

    private void updateVisibility() {
        if (this.endcardViews != null) {
            for (int i = 0; i < this.endcardViews.size(); i++) {
                if (i == this.currentIndex) {
                    this.endcardViews.get(i).setVisibility(View.VISIBLE);
                } else {
                    this.endcardViews.get(i).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Only the most recent animator is kept. It stays null until the first advance.
     */
    private void cancelAnimator() {
        if (this.animator != null) {
            synchronized (this.animator) {
                this.animator.cancel();
            }
        }
    }

    @Override
    protected void onPlaybackStarted() {
        super.onPlaybackStarted();
        this.cancelAnimator();
        this.hideCover();
        // Reset so the first tick of the new playback is not compared with the old run.
        this.lastProgress = -1;

        // The first endcard is shown from the start only when its time is 0. Otherwise none shows
        // until progress reaches it.
        if (!this.presentationTimes.isEmpty() && this.presentationTimes.get(0) == 0) {
            this.currentIndex = 0;
        } else {
            this.currentIndex = -1;
        }
        this.updateVisibility();

    }

    @Override
    protected void onPlaybackStopped() {
        super.onPlaybackStopped();
        this.cancelAnimator();
        this.showCover();
        // Same index reset as on start, so a stopped card shows the state it will replay from.
        if (!this.presentationTimes.isEmpty() && this.presentationTimes.get(0) == 0) {
            this.currentIndex = 0;
        } else {
            this.currentIndex = -1;
        }
        this.updateVisibility();
        mute();
    }

    @Override
    public int getContentHeight() {
        int imgWidth = 0;
        int imgHeight = 0;

        EndCardInfo cover = (EndCardInfo) this.profile.getAsset(AssetType.COVER);

        imgWidth = cover.getWidth();
        imgHeight = cover.getHeight();

        if (imgWidth == 0) {
            return 0;
        }

        // Scaled cover height plus the fixed strip height. Example: a 600x400 cover with bodyWidth
        // 300 gives 200 plus the strip.
        this.cardHeight = (int) (((float) this.bodyWidth / (float) imgWidth) * imgHeight)
                + this.dimensionProvider.getDimension(Dimension.EXPANDABLE_VIDEO_SYNCHCARD_HEIGHT);
        return this.cardHeight;
    }
}
