package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.AssetType;
import com.torrobex.sdk.model.ADProfile.EndCardInfo;
import com.torrobex.sdk.model.ADProfile.ProfileFlag;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.layout.ScreenLayout.Dimension;

import java.util.ArrayList;

/**
 * Shows the IMAGE1..IMAGE3 slides stacked in the left half and MAIN_IMAGE in the right half. It
 * fades to the next slide every displayTime ms.
 */
public class VBrandCard extends ExpandableCard {
    public static class CarouselCardFactory implements CardFactory {
        @Override
        public AdPlayer create(Activity activity, AdFormat adFormat, ADProfile profile, CardFactory.CardEventListener listener) {
            return new VBrandCard(activity, adFormat, profile, listener);
        }
    }

    /**
     * Stays -1 until attachTo finds at least one slide asset.
     */
    protected int currentIndex = -1;
    /**
     * -1 means no tick seen yet. The next advance only records the time.
     */
    protected long lastTick = -1;

    protected long elapsedTime = 0;
    protected long displayTime = 3000;
    protected long transitionTime = 500;

    private RelativeLayout carouselContainer = null;
    private static final AssetType[] IMAGE_TYPES = {AssetType.IMAGE1, AssetType.IMAGE2, AssetType.IMAGE3};

    private ImageView mainImage = null;

    public VBrandCard(Activity activity, AdFormat adFormat, ADProfile profile, CardFactory.CardEventListener listener) {
        super(activity, adFormat, profile, listener);

        // Profile flags override the 3000 ms display and 500 ms fade defaults. Both are compared
        // against System.currentTimeMillis differences.
        if (profile.hasFlag(ProfileFlag.TRANSITION_TIME)) {
            transitionTime = (long) profile.getFlagValue(ProfileFlag.TRANSITION_TIME);
        }

        if (profile.hasFlag(ProfileFlag.DISPLAY_TIME)) {
            displayTime = (long) profile.getFlagValue(ProfileFlag.DISPLAY_TIME);
        }
    }

    private int computeSlideHeight() {
        EndCardInfo image = (EndCardInfo) profile.getAsset(AssetType.IMAGE1);

        // Integer division happens before the float conversion. Example: bodyWidth 601 gives 300,
        // and a 600x400 IMAGE1 then gives scale 0.5 and height 200.
        float width = bodyWidth / 2;
        float scale = width / image.getWidth();

        return (int) Math.floor(image.getHeight() * scale);
    }

    private RelativeLayout.LayoutParams createImageLayoutParams() {
        int imageWidth = bodyWidth;
        int imageHeight = computeSlideHeight();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageWidth, imageHeight);

        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The container starts below the border plus the content padding.
        params.topMargin = borderSize + dimensionProvider.getDimension(Dimension.EXPANDABLE_CONTENT_TOP_BOTTOM_PADDING);

        return params;
    }

    private RelativeLayout.LayoutParams createLeftPanelParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bodyWidth / 2, RelativeLayout.LayoutParams.MATCH_PARENT);

        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        return params;
    }

    private RelativeLayout.LayoutParams createRightPanelParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bodyWidth / 2, RelativeLayout.LayoutParams.MATCH_PARENT);

        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        return params;
    }

    @Override
    public void attachTo(RelativeLayout layout) {
        super.attachTo(layout);

        RelativeLayout.LayoutParams params = createImageLayoutParams();

        carouselContainer = new RelativeLayout(activity);
        carouselContainer.setLayoutParams(params);
        // Views added with RelativeLayout.BELOW 100 stack under this container.
        carouselContainer.setId(100);

        layout.addView(carouselContainer);

        addShadows(layout);

        // One params object is shared by every slide, so all slides overlap in the left half. Only
        // visibility decides which one shows.
        RelativeLayout.LayoutParams leftPanelParams = createLeftPanelParams();

        slideViews = new ArrayList<View>();

        for (AssetType type : IMAGE_TYPES) {
            // Slides exist only for assets present, so a slideViews index need not match an
            // IMAGE_TYPES index.
            if (profile.hasAsset(type)) {

                ImageView image = new ImageView(activity);
                image.setScaleType(ImageView.ScaleType.FIT_START);
                image.setLayoutParams(leftPanelParams);
                image.setOnClickListener(clickListener);
                ViewHelper.setAlpha(image, 0.0f);
                image.setVisibility(View.INVISIBLE);

                bindView(type, image);

                slideViews.add(image);

                carouselContainer.addView(image);
            }
        }

        RelativeLayout.LayoutParams rightPanelParams = createRightPanelParams();

        mainImage = new ImageView(activity);
        mainImage.setScaleType(ImageView.ScaleType.FIT_START);
        mainImage.setLayoutParams(rightPanelParams);
        mainImage.setOnClickListener(clickListener);

        bindView(AssetType.MAIN_IMAGE, mainImage);

        carouselContainer.addView(mainImage);

        lastTick = -1;

        // Only the first slide starts visible. With no slides, currentIndex is left unchanged.
        if (slideViews.size() > 0) {
            currentIndex = 0;
            View view = slideViews.get(currentIndex);
            view.setVisibility(View.VISIBLE);
            ViewHelper.setAlpha(view, 1.0f);
        }
    }

    @Override
    protected void relayout() {
        super.relayout();

        carouselContainer.setLayoutParams(createImageLayoutParams());

        if (slideViews != null && slideViews.size() > 0) {
            for (View view : slideViews) {
                // Each slide gets its own params here instead of a shared instance.
                view.setLayoutParams(createLeftPanelParams());
            }
        }

        mainImage.setLayoutParams(createRightPanelParams());
    }

    @Override
    public int getContentHeight() {
        EndCardInfo image = (EndCardInfo) profile.getAsset(AssetType.IMAGE1);

        int width = image.getWidth();
        int height = image.getHeight();

        if (width == 0) {
            return 0;
        }

        // Same height as computeSlideHeight: the right-hand main image shares this row and adds no
        // height.
        float scale = (float) (bodyWidth / 2) / width;
        cardHeight = (int) Math.floor(height * scale);

        return cardHeight;
    }

    /**
     * Both fades run at the same time for transitionTime ms.
     */
    private void crossFade(final int fromIndex, final int toIndex) {
        final View fromView = slideViews.get(fromIndex);
        final View toView = slideViews.get(toIndex);

        ViewPropertyAnimator.animate(fromView).alpha(0.f).setDuration(transitionTime).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden only after fading out, so the outgoing slide stays visible during the
                // fade.
                fromView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }).start();

        ViewPropertyAnimator.animate(toView).alpha(1.f).setDuration(transitionTime).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Made visible when the fade-in starts, since slides other than the current one
                // are INVISIBLE.
                toView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }).start();
    }

    /**
     * Always returns true, so the 100 ms loop keeps running until stop removes the callback.
     */
    protected boolean advance(long currentTick) {
        if (lastTick == -1) {
            lastTick = currentTick;
            return true;
        }

        elapsedTime += currentTick - lastTick;
        lastTick = currentTick;

        // With the defaults, the first switch comes about 3000 ms after start. Later switches come
        // 3500 ms apart, because the count restarts at -500.
        if (elapsedTime > displayTime && slideViews.size() > 0) {
            int oldIndex = currentIndex;
            currentIndex = (currentIndex + 1) % slideViews.size();

            crossFade(oldIndex, currentIndex);

            // start negative so the fade finishes before the next display period counts
            elapsedTime = -transitionTime;
        }

        return true;
    }

    private Runnable autoAdvanceTask = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself every 100 ms while a handler exists.
            if (advance(System.currentTimeMillis()) && handler != null) {
                handler.postDelayed(autoAdvanceTask, 100);
            }
        }
    };

    @Override
    public boolean start() {
        if (!super.start()) {
            return false;
        }

        // Resets the timing so each start begins a full display period.
        lastTick = -1;
        elapsedTime = 0;

        if (advance(System.currentTimeMillis()) && handler != null) {
            // Any pending task is removed before posting, so repeated starts never run two loops.
            handler.removeCallbacks(autoAdvanceTask);
            handler.postDelayed(autoAdvanceTask, 100);
        }

        return true;
    }

    @Override
    public boolean stop() {
        if (!super.stop()) {
            return false;
        }

        if (handler != null) {
            // Removing the pending task ends the self-posting loop.
            handler.removeCallbacks(autoAdvanceTask);
        }

        return true;
    }
}
