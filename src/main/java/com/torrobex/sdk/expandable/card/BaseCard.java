package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrobex.sdk.layout.ScreenLayout.Dimension;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.AssetType;
import com.torrobex.sdk.model.ADProfile.VideoAsset;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.ui.view.widget.CountdownBar;
import com.torrobex.sdk.ui.view.widget.CountdownLabel;
import com.torrobex.sdk.ui.view.widget.PlaybackButton;

/**
 * Video body of the splash cards sized from ScreenLayout. The video plays in the body, the upper
 * area of the card; the cover and the dim layer lie over it while it is stopped. A tap on the video or
 * the dim layer switches the sound while the video plays and replays it once it has ended.
 * onShow and onHide are the cards' hooks for playback start and stop; resetState runs when the
 * host hides the card.
 */
public abstract class BaseCard extends VideoCard {
    protected View background = null;
    protected View dimImage = null;
    protected View logoView = null;
    protected CountdownBar marqueeView = null;
    /**
     * Set when playback stops at the end of the video rather than by a stop or an error: the
     * card's end screen is due.
     */
    protected boolean pendingShow = false;
    /**
     * A video that loops by itself needs no replay button.
     */
    protected boolean showReplay = false;

    public BaseCard(Activity activity, AdFormat adFormat, ADProfile profile,
            CardFactory.CardEventListener listener) {
        super(activity, adFormat, profile, listener);
        showReplay = !shouldAutoStart();
    }

    /**
     * Height of the video body, the area over which the cover and the dim layer lie. A card with
     * no row below its video has the whole content as body.
     */
    protected int getBodyHeight() {
        return getContentHeight();
    }

    /**
     * A splash layout centres the video in its body; otherwise the video keeps to the top and
     * leaves the lower body to what the card brings in there.
     */
    protected boolean isSplashLayout() {
        return false;
    }

    /**
     * Side margin of the card's views. Every host (splash page, flip page) already insets the
     * body by its side margin, so the card adds none.
     */
    protected int getMargin() {
        return 0;
    }

    /**
     * The black video body: the video at the body width, as high as its aspect gives.
     */
    protected View createBackground(int width, int height) {
        VideoAsset video = (VideoAsset) profile.getAsset(AssetType.VIDEO);
        int videoHeight = height;
        if (video.getWidth() > 0 && video.getHeight() > 0) {
            videoHeight = Math.min(height, width * video.getHeight() / video.getWidth());
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, videoHeight);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = isSplashLayout() ? (height - videoHeight) / 2 : 0;
        videoView = createVideoView(width, videoHeight);
        videoView.setLayoutParams(params);

        RelativeLayout body = new RelativeLayout(activity);
        body.setBackgroundColor(Color.BLACK);
        body.addView(videoView);
        return body;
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

    /**
     * Top-right close button that closes through the activity's back handling; null in a flip
     * page or a banner, which have no close.
     */
    protected PlaybackButton createCloseButton() {
        if (adFormat == AdFormat.VIEW || adFormat == AdFormat.BANNER) {
            return null;
        }

        int size = dimensionProvider.getDimension(adFormat == AdFormat.MULTIOFFER
                ? Dimension.MO_CLOSE_BUTTON_SIZE : Dimension.SO_CLOSE_BUTTON_SIZE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.rightMargin = getMargin();

        return createCloseButton("btn_close_nm.png", "btn_close_at.png", params);
    }

    /**
     * Replay button in the middle of the body, shown once the video has stopped.
     */
    protected PlaybackButton createReplayButton() {
        int size = dimensionProvider.getDimension(Dimension.SPLASH_REPLAY_SIZE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = dimensionProvider.getDimension(Dimension.SPLASH_REPLAY_MARGIN_TOP);

        PlaybackButton button = createButton(new PlaybackButton(activity), "btn_replay_nm.png",
                "btn_replay_at.png", params);
        button.setVisibility(View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartState();
            }
        });
        return button;
    }

    /**
     * Seconds left, top right; VideoCard shows it while the video plays.
     */
    protected CountdownLabel createCountdownView() {
        int textSize = dimensionProvider.getDimension(Dimension.SPLASH_VIDEO_COUNTDOWN_TEXT_SIZE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                dimensionProvider.getDimension(Dimension.SPLASH_VIDEO_COUNTDOWN_TEXT_WIDTH), textSize);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.topMargin = dimensionProvider.getDimension(Dimension.SPLASH_VIDEO_COUNTDOWN_TOP_MARGIN);
        params.rightMargin = getMargin()
                + dimensionProvider.getDimension(Dimension.SPLASH_VIDEO_COUNTDOWN_RIGHT_MARGIN);

        CountdownLabel label = new CountdownLabel(activity,
                ((VideoAsset) profile.getAsset(AssetType.VIDEO)).getDuration(), textSize);
        label.setLayoutParams(params);
        label.setVisibility(View.GONE);
        return label;
    }

    /**
     * The ad mark at the bottom-left corner of the body.
     */
    protected View createLogoView() {
        Drawable mark = imageLoader.getDrawable("ad_logo.png");
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.leftMargin = getMargin();
        params.topMargin = getBodyHeight() - (mark == null ? 0 : mark.getIntrinsicHeight());

        ImageView logo = new ImageView(activity);
        logo.setImageDrawable(mark);
        logo.setLayoutParams(params);
        return logo;
    }

    @Override
    public boolean hide() {
        if (!super.hide()) {
            return false;
        }

        resetState();
        return true;
    }

    /**
     * Hook: runs when the host hides the card.
     */
    protected void resetState() {
    }

    @Override
    protected void onPlaybackStarted() {
        super.onPlaybackStarted();
        onShow();
    }

    @Override
    protected void onPlaybackPaused() {
        super.onPlaybackPaused();
        pendingShow = completed;
        onHide();
    }

    /**
     * The video shows: the cover, the dim layer and the close button go.
     */
    protected void onShow() {
        hideControls();
        if (dimImage != null) {
            dimImage.setVisibility(View.GONE);
        }
    }

    /**
     * The video has stopped: the cover, the dim layer and the close button come back.
     */
    protected void onHide() {
        showControls();
        if (dimImage != null) {
            dimImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A card's end card has had its turn: the stopped state's controls show.
     */
    protected void onEndCardShown() {
        showControls();
    }

    protected void resetProgress() {
        for (ProgressListener observer : observers) {
            observer.onComplete();
        }
    }

    protected void pauseProgress() {
        for (ProgressListener observer : observers) {
            observer.onStop();
        }
    }

    protected void resumeProgress() {
        for (ProgressListener observer : observers) {
            observer.onStart();
        }
    }

    /**
     * The marquee scrolls in again from the right at its next tick.
     */
    protected void resetMarquee() {
        if (marqueeView != null) {
            marqueeView.onStop();
            marqueeView.onStart();
        }
    }
}
