package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrobex.sdk.layout.ScreenLayout.Dimension;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.AssetType;
import com.torrobex.sdk.model.ADProfile.EndCardInfo;
import com.torrobex.sdk.model.AdFormat;

/**
 * Video card with one endcard image under the video. The endcard is hidden until the user engages,
 * and engaging grows the card by the pull-down height.
 */
public class SingleEndcardView extends BaseVideoCard {

    private SingleEndcardView(Activity activity
            , AdFormat format
            , ADProfile profile
            , CardFactory.CardEventListener listener) {
        super(activity, format, profile, listener);
    }

    public static class SingleEndcardFactory implements CardFactory {
        @Override
        public AdPlayer create(Activity activity
                , AdFormat format
                , ADProfile profile
                , CardFactory.CardEventListener listener) {
            return new SingleEndcardView(activity, format, profile, listener);
        }
    }

    /**
     * The height comes from pullDownHeight, which getContentHeight sets, so the endcard is sized
     * from the last measurement. It sits on the parent's bottom edge, raised by borderSize.
     */
    private RelativeLayout.LayoutParams createEndcardParams()
    {
        RelativeLayout.LayoutParams coverParams = new RelativeLayout.LayoutParams(this.bodyWidth, this.pullDownHeight);
        coverParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        coverParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        coverParams.bottomMargin = this.borderSize;
        return coverParams;
    }

    private ImageView endcardImage = null;
    private int pullDownHeight = 0;
    private RelativeLayout extraContainer = null;

    @Override
    protected int getTopBottomPadding() {
        return this.dimensionProvider.getDimension(Dimension.EXPANDABLE_CONTENT_TOP_BOTTOM_PADDING);
    }

    @Override
    protected void onLayoutReady(RelativeLayout extraContainer) {

        super.onLayoutReady(extraContainer);

        this.extraContainer = extraContainer;

        container = this.createVideoContainer(this.videoView);

        thumbView = this.createCoverView();

        actionHandler = this.createCtaButton();

        countdownView = this.createCountdownView();

        endcardImage = new ImageView(this.activity);
        endcardImage.setLayoutParams(createEndcardParams());

        endcardImage.setOnClickListener(this.clickListener);
        endcardImage.setScaleType(ImageView.ScaleType.FIT_XY);

        // Visibility follows the engage state, so a card rebuilt after engagement still shows its
        // endcard.
        if(this.properties.isEngaged()){
            endcardImage.setVisibility(View.VISIBLE);
        }else{
            endcardImage.setVisibility(View.GONE);
        }

        bindView(AssetType.ENDCARD1, endcardImage);

        // Add order sets drawing order: the endcard goes under the video container, and the cover
        // is drawn on top of both.
        extraContainer.addView(endcardImage);

        extraContainer.addView(container);

        container.addView(actionHandler);
        container.addView(countdownView);

        extraContainer.addView(thumbView);

        this.marquee = this.createMarquee();
        if(this.marquee != null)
        {
            extraContainer.addView(this.marquee);
            this.observers.add(this.marquee);
        }
        this.observers.add(this.countdownView);
        this.observers.add(this.actionHandler);

        this.addShadows(extraContainer);
    }

    @Override
    protected void relayout()
    {
        super.relayout();

        this.container.setLayoutParams(this.createContainerParams());

        // 200 is the id given to the video view inside the container
        this.videoView = (TextureView)this.container.findViewById(200);
        if (this.videoView != null)
        {
            this.videoView.setLayoutParams(this.createVideoParams());
        }
        this.thumbView.setLayoutParams(this.createCoverParams());

        // The endcard size depends on bodyWidth and pullDownHeight, so it is rebuilt on every
        // relayout, like the other views.
        endcardImage.setLayoutParams(createEndcardParams());

    }

    /**
     * Scales the cover image to bodyWidth and adds the pull-down height only while engaged.
     * Example: a 600x400 cover and bodyWidth 300 give scale 0.5 and image height 200. A pull-down
     * dimension of 160 gives pullDownHeight 80, so the engaged height is 280. Returns 0 only when
     * both image sides are 0.
     */
    @Override
    public int getContentHeight() {

        int imgWidth = 0;
        int imgHeight = 0;
        float scale = 0f;

        EndCardInfo cover = (EndCardInfo) this.profile.getAsset(AssetType.COVER);

        imgWidth = cover.getWidth();
        imgHeight = cover.getHeight();

        if (imgWidth == 0) {
            return 0;
        }

        scale = (float) this.bodyWidth / (float) imgWidth;
        imgHeight = (int) (scale * imgHeight);

        this.pullDownHeight = (int) (scale * this.dimensionProvider.getDimension(
                Dimension.EXPANDABLE_PULL_DOWN_ENDCARD_HEIGHT));

        this.cardHeight = imgHeight + (this.properties.isEngaged() ? this.pullDownHeight : 0);
        return this.cardHeight;

    }

    /**
     * Only the first toggle does anything. Engaged is set before relayout so the state update
     * and the later measurement see the expanded card.
     */
    @Override
    protected void onUserToggle() {
        if (this.properties.isEngaged()) {
            return;
        }

        endcardImage.setVisibility(View.VISIBLE);
        thumbView.setVisibility(View.GONE);

        this.properties.setEngaged(true);
        this.relayout();

        EndcardExpandAnimation animation
                = new EndcardExpandAnimation(extraContainer, 1000);
        extraContainer.startAnimation(animation);

    }

    /**
     * Grows the target's height from endHeight to startHeight, both with the borders on top and
     * bottom. Example: cover 200, pullDownHeight 80, padding 10, borderSize 4 give start 308 and
     * end 228, so the height rises by 80.
     */
    public class EndcardExpandAnimation extends Animation {
        private RelativeLayout target;
        private int deltaHeight = 0;
        private int startHeight = 0;
        private int endHeight = 0;

        public EndcardExpandAnimation(RelativeLayout view, int duration) {
            this.setDuration(duration);
            this.target = view;

            int cardHeight = SingleEndcardView.this.computeImageHeight(AssetType.COVER);
            int padding = SingleEndcardView.this.dimensionProvider.getDimension(Dimension
                    .EXPANDABLE_CONTENT_TOP_BOTTOM_PADDING);
            this.startHeight = cardHeight + SingleEndcardView.this.pullDownHeight + padding * 2
                    + 2 * SingleEndcardView.this.borderSize;
            this.endHeight = cardHeight + padding * 2 + 2 * SingleEndcardView.this.borderSize;
            this.deltaHeight = this.startHeight - this.endHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // The last frame, at exactly 1f, leaves the target at startHeight.
            if (interpolatedTime <= 1f) {

                int params = (int) (this.deltaHeight * interpolatedTime);

                this.target.getLayoutParams().height = this.endHeight + params;
                this.target.requestLayout();
                this.target.invalidate();

            }
        }

    }

}
