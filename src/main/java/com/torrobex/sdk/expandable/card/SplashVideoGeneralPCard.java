package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrobex.sdk.layout.ScreenAdapter.LayoutKey;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.AssetType;
import com.torrobex.sdk.model.ADProfile.VideoAsset;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.ui.view.widget.CountdownBar;
import com.torrobex.sdk.ui.view.widget.CountdownLabel;
import com.torrobex.sdk.ui.view.widget.PlaybackButton;
import com.torrobex.sdk.view.FixedImageView;

/**
 * Portrait splash video card, sized from ScreenAdapter. The video fits a box in the content area
 * with the cover over it while it is stopped and the audio tutorial in its middle while muted. The
 * equalizer (top left) and a tap on the video switch the sound; the countdown and the close button
 * share the top-right corner, one while the video plays and the other when it has stopped; the
 * engage area at the bottom opens the ad and the marquee runs along the top.
 */
public class SplashVideoGeneralPCard extends VideoCard {

    public static class Factory implements CardFactory {
        @Override
        public AdPlayer create(Activity activity, AdFormat adFormat, ADProfile profile,
                CardEventListener listener) {
            return new SplashVideoGeneralPCard(activity, adFormat, profile, listener);
        }
    }

    protected RelativeLayout container = null;

    public SplashVideoGeneralPCard(Activity activity, AdFormat adFormat, ADProfile profile,
            CardFactory.CardEventListener listener) {
        super(activity, adFormat, profile, listener);
    }

    /**
     * Size from this card's table; the landscape cards read the same names from ScreenMetrics.
     */
    protected int getSize(LayoutKey key) {
        return screenAdapter.getSize(key);
    }

    @Override
    protected int getContentWidth() {
        return getSize(LayoutKey.CONTENT_WIDTH);
    }

    @Override
    protected int getContentHeight() {
        return getSize(LayoutKey.CONTENT_HEIGHT);
    }

    /**
     * The box that holds the video, its cover and the audio tutorial: the whole content area.
     */
    protected RelativeLayout.LayoutParams createVideoBoxParams(int width, int height) {
        return new RelativeLayout.LayoutParams(width, height);
    }

    @Override
    public void addContent(RelativeLayout layout) {
        super.addContent(layout);

        final int width = getContentWidth();
        final int height = getContentHeight();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        container = new RelativeLayout(activity);
        container.setBackgroundColor(Color.BLACK);
        container.setLayoutParams(params);

        params = createVideoBoxParams(width, height);
        RelativeLayout videoBox = new RelativeLayout(activity);
        videoBox.setLayoutParams(params);
        addVideo(videoBox, params.width, params.height);
        container.addView(videoBox);

        progressView = createProgressView();
        container.addView(progressView);
        observers.add(progressView);

        countdownView = createCountdownView();
        container.addView(countdownView);
        observers.add(countdownView);

        closeButton = createCloseButton();
        if (closeButton != null) {
            container.addView(closeButton);
        }

        params = new RelativeLayout.LayoutParams(getSize(LayoutKey.GENERAL_ENGAGE_WIDTH),
                getSize(LayoutKey.GENERAL_ENGAGE_HEIGHT));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        View engageView = new View(activity);
        engageView.setLayoutParams(params);
        engageView.setOnClickListener(clickListener);
        container.addView(engageView);

        CountdownBar marquee = createMarquee(width, getSize(LayoutKey.SPLASH_MARQUEE_TEXT_SIZE),
                getSize(LayoutKey.SPLASH_MARQUEE_TEXT_HEIGHT),
                getSize(LayoutKey.SPLASH_MARQUEE_MARGIN_LEFT),
                getSize(LayoutKey.SPLASH_MARQUEE_MARGIN_RIGHT),
                getSize(LayoutKey.SPLASH_MARQUEE_MARGIN_TOP),
                getSize(LayoutKey.MARQUEE_CHANGE_POSITION));
        if (marquee != null) {
            container.addView(marquee);
            observers.add(marquee);
        }

        layout.addView(container);
    }

    /**
     * The video at the largest size its aspect allows in the box, centred, under the cover and
     * the audio tutorial.
     */
    private void addVideo(RelativeLayout videoBox, int width, int height) {
        VideoAsset video = (VideoAsset) profile.getAsset(AssetType.VIDEO);
        int videoWidth = width;
        int videoHeight = height;
        if (video.getWidth() > 0 && video.getHeight() > 0) {
            float scale = Math.min((float) width / video.getWidth(),
                    (float) height / video.getHeight());
            videoWidth = (int) (video.getWidth() * scale);
            videoHeight = (int) (video.getHeight() * scale);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView = createVideoView(videoWidth, videoHeight);
        videoView.setLayoutParams(params);
        videoBox.addView(videoView);

        params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        coverView = new FixedImageView(activity, width, height);
        coverView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        coverView.setLayoutParams(params);
        bindView(AssetType.COVER, coverView);
        videoBox.addView(coverView);

        audioControl = createAudioControl();
        ((RelativeLayout.LayoutParams) audioControl.getLayoutParams())
                .addRule(RelativeLayout.CENTER_IN_PARENT);
        videoBox.addView(audioControl);
    }

    private CountdownLabel createCountdownView() {
        int textSize = getSize(LayoutKey.GENERAL_COUNTDOWN_TEXT_SIZE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                getSize(LayoutKey.GENERAL_COUNTDOWN_TEXT_WIDTH), textSize);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.topMargin = params.rightMargin = getSize(LayoutKey.GENERAL_COUNTDOWN_SIDE_MARGIN);

        CountdownLabel label = new CountdownLabel(activity,
                ((VideoAsset) profile.getAsset(AssetType.VIDEO)).getDuration(), textSize);
        label.setLayoutParams(params);
        label.setVisibility(View.GONE);
        return label;
    }

    /**
     * Null in a flip page, which has no close; elsewhere it closes through the activity's back
     * handling.
     */
    private PlaybackButton createCloseButton() {
        if (adFormat == AdFormat.VIEW) {
            return null;
        }

        int size = getSize(LayoutKey.GENERAL_CLOSE_SIZE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        return createCloseButton("btn_single_close_nm.png", "btn_single_close_at.png", params);
    }

    @Override
    protected View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVideoClicked();
            }
        };
    }

    @Override
    protected void onPlaybackStarted() {
        super.onPlaybackStarted();
        hideControls();
    }

    @Override
    protected void onPlaybackPaused() {
        super.onPlaybackPaused();
        showControls();
    }
}
