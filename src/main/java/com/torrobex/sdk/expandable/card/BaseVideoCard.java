/*
 * Base class for expandable ad cards that play a video on a TextureView. Playback waits for two
 * things, the card being started (attached) and the texture surface being available, and whichever
 * comes second calls startPlayback. Every start is muted. Once the player reports prepared, a poll
 * confirms the video is moving, then a progress tick feeds observers, the countdown appears and
 * the cover image is hidden. Completion, an error while playing, or stop() reverses all of that.
 * Taps on the video or the equalizer toggle mute and report it to the event listener.
 */
package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrobex.sdk.layout.ScreenLayout;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.util.FileCacheHelper;
import com.torrobex.sdk.ui.view.widget.CountdownLabel;
import com.torrobex.sdk.ui.view.equalizer.ClickTracker;
import com.torrobex.sdk.ui.view.equalizer.EqualizerBase;
import com.torrobex.sdk.ui.view.equalizer.EqualizerStyle;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseVideoCard extends ExpandableCard {
    /**
     * Gets every progress tick plus start, stop and complete notices. It is created empty in the
     * constructor and filled by subclasses during layout.
     */
    protected List<ProgressListener> observers = null;
    protected ProgressListener progressListener = null;
    protected CountdownLabel countdownView = null;
    /**
     * True from onSurfaceTextureAvailable until onSurfaceTextureDestroyed. start() uses it to
     * choose between playing now and waiting for the texture callback.
     */
    protected boolean surfaceReady = false;
    /**
     * Starts true and is set back to true by every startPlayback, so each run begins silent until
     * the user taps.
     */
    protected boolean muted = true;
    protected boolean paused = false;
    /**
     * Set once the ready poller sees the position advance, and cleared in onPlaybackStopped.
     * handleError runs the stop path only while it is set.
     */
    protected boolean playing = false;
    /**
     * True between a successful start() and stop(). The surface callback and both poll paths check
     * it, so a stopped card neither starts playback nor reschedules polls.
     */
    protected boolean attached = false;
    protected RelativeLayout container = null;

    /**
     * Does nothing until the video player and the video surface both exist. Volume is 0 when muted
     * and full (1.0) otherwise.
     */
    protected Runnable playbackStarter = new Runnable() {
        @Override
        public void run() {
            if (BaseVideoCard.this.videoPlayer != null && BaseVideoCard.this.videoSurface != null) {
                // Stop any playback this ad still holds before starting again
                if (BaseVideoCard.this.videoPlayer.isPlaying(BaseVideoCard.this.adKey)) {
                    BaseVideoCard.this.videoPlayer.cancel(BaseVideoCard.this.adKey);
                }
                ADProfile.VideoAsset videoAsset = (ADProfile.VideoAsset) BaseVideoCard.this.profile.getAsset(ADProfile.AssetType.VIDEO);
                // The three listeners passed here drive everything after this point: prepared
                // schedules the ready poll, and both completion and a handled error lead to
                // onPlaybackStopped.
                BaseVideoCard.this.videoPlayer.play(BaseVideoCard.this.adKey, BaseVideoCard.this.profile, BaseVideoCard.this.position, BaseVideoCard.this.videoSurface, BaseVideoCard.this.muted ? 0.0f : 1.0f, FileCacheHelper.getInstance(BaseVideoCard.this.activity).getCacheDir() + videoAsset.getFileName(), BaseVideoCard.this.canAutoStart(), BaseVideoCard.this.preparedListener, BaseVideoCard.this.completionListener, BaseVideoCard.this.errorListener);
            }
        }
    };
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            BaseVideoCard.this.scheduleReadyCheck();
        }
    };
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            BaseVideoCard.this.handleCompletion(mp);
        }
    };
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return BaseVideoCard.this.handleError(mp, what, extra);
        }
    };
    // Polls until playback has run past 100 ms, then treats it as started
    private Runnable readyPoller = new Runnable() {
        @Override
        public void run() {
            // If the card was stopped or the handler is gone, the poll ends without rescheduling.
            if (BaseVideoCard.this.videoPlayer != null && BaseVideoCard.this.handler != null && BaseVideoCard.this.attached) {
                // Both checks must pass. A player that reports playing but still sits at position
                // 100 or less keeps the poll going every 33 ms, so the cover stays up until the
                // position moves on.
                if (!BaseVideoCard.this.videoPlayer.isPlaying(BaseVideoCard.this.adKey) || BaseVideoCard.this.videoPlayer.getPosition() <= 100) {
                    BaseVideoCard.this.handler.postDelayed(BaseVideoCard.this.readyPoller, 33L);
                } else {
                    BaseVideoCard.this.onPlaybackStarted();
                }
            }
        }
    };
    /**
     * Posted by onPlaybackStarted and removed by onPlaybackStopped. Each pass sends the player's
     * current position to all observers, then reposts itself 15 ms later.
     */
    protected Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            int position = BaseVideoCard.this.videoPlayer.getPosition();
            for (ProgressListener observer : BaseVideoCard.this.observers) {
                observer.onProgress(position);
            }
            if (BaseVideoCard.this.handler != null) {
                BaseVideoCard.this.handler.postDelayed(BaseVideoCard.this.progressTicker, 15L);
            }
        }
    };
    private View.OnClickListener muteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A tap counts only while this ad is playing, or before any video player exists. A tap
            // during loading does not flip the mute state.
            if (BaseVideoCard.this.videoPlayer == null || BaseVideoCard.this.videoPlayer.isPlaying(BaseVideoCard.this.adKey)) {
                // The hook runs before the flag flips, so an override still sees the mute state
                // from before the tap.
                BaseVideoCard.this.onUserToggle();
                BaseVideoCard.this.muted = !BaseVideoCard.this.muted;
                if (BaseVideoCard.this.muted) {
                    if (BaseVideoCard.this.eventListener != null) {
                        BaseVideoCard.this.eventListener.onMute();
                    }
                    BaseVideoCard.this.mute();
                } else {
                    if (BaseVideoCard.this.eventListener != null) {
                        BaseVideoCard.this.eventListener.onUnmute();
                    }
                    BaseVideoCard.this.unmute();
                }
            }
        }
    };

    /**
     * The observer list is created here, so subclasses can register their views in it while
     * building the layout.
     */
    public BaseVideoCard(Activity context, AdFormat format, ADProfile profile, CardFactory.CardEventListener l) {
        super(context, format, profile, l);
        this.observers = new ArrayList<>();
    }

    /**
     * Returns false and changes nothing if the parent start fails. Attached is set before the
     * surface check, so a surface that arrives later starts playback from its own callback. If the
     * surface is already there, playback starts now unless this ad is already playing.
     */
    @Override
    public boolean start() {
        if (!super.start()) {
            return false;
        }
        this.attached = true;
        if (!this.surfaceReady) {
            return true;
        }
        if (!this.videoPlayer.isPlaying(this.adKey)) {
            startPlayback();
        }
        return true;
    }

    /**
     * Mutes first, then drops any pending starter or ready poll so neither fires after the card is
     * detached. The player is cancelled only when the card was attached, so stopping a card that
     * never started leaves the player alone.
     */
    @Override
    public boolean stop() {
        if (!super.stop()) {
            return false;
        }
        mute();
        if (this.handler != null) {
            this.handler.removeCallbacks(this.playbackStarter);
            this.handler.removeCallbacks(this.readyPoller);
        }
        if (this.attached) {
            stopPlayback();
        }
        this.attached = false;
        return true;
    }

    @Override
    public void release() {
        super.release();
        this.errorListener = null;
    }

    /**
     * Returning true tells MediaPlayer the error was handled, so it does not go on to call the
     * completion listener. The stop path runs only if playback had already been confirmed as
     * started.
     */
    protected boolean handleError(MediaPlayer mp, int what, int extra) {
        if (this.playing) {
            onPlaybackStopped();
            return true;
        }
        return true;
    }

    /**
     * Passed unchanged to the player's play call. Subclasses may override it.
     */
    protected boolean canAutoStart() {
        return true;
    }

    private void handleCompletion(MediaPlayer mp) {
        onPlaybackStopped();
    }

    /**
     * Called from the ready poller once playback is confirmed. Posting the ticker here means
     * progress flows only while the position advances. 0 is View.VISIBLE.
     */
    protected void onPlaybackStarted() {
        this.playing = true;
        if (this.handler != null) {
            this.handler.post(this.progressTicker);
        }
        if (this.countdownView != null) {
            this.countdownView.setVisibility(0);
        }
        hideCover();
    }

    /**
     * Shared end path for completion, handled errors and stopPlayback. Observers get onComplete,
     * both polling runnables are removed, the countdown goes GONE (8) and the cover returns.
     */
    protected void onPlaybackStopped() {
        this.playing = false;
        if (this.observers != null) {
            for (ProgressListener observer : this.observers) {
                observer.onComplete();
            }
        }
        if (this.handler != null) {
            this.handler.removeCallbacks(this.readyPoller);
            this.handler.removeCallbacks(this.progressTicker);
        }
        if (this.countdownView != null) {
            this.countdownView.setVisibility(8);
        }
        showCover();
    }

    /**
     * Runs on the player's prepared callback. The first check comes 33 ms later, and nothing is
     * scheduled if the card was stopped in the meantime.
     */
    private void scheduleReadyCheck() {
        if (this.handler != null && this.attached) {
            this.handler.postDelayed(this.readyPoller, 33L);
        }
    }

    /**
     * Empty hook for subclasses. It is called on each mute tap that counts, before the flag
     * changes.
     */
    protected void onUserToggle() {
    }

    /**
     * Forces the muted flag on before running the starter, so the player is asked for volume 0
     * even after an earlier unmute.
     */
    protected void startPlayback() {
        this.muted = true;
        this.playbackStarter.run();
    }

    /**
     * Does nothing without a player. Otherwise it cancels this ad's playback and runs the same
     * teardown as a natural completion.
     */
    protected void stopPlayback() {
        if (this.videoPlayer != null) {
            this.videoPlayer.cancel(this.adKey);
            onPlaybackStopped();
        }
    }

    /**
     * thumbView is the cover image. It is VISIBLE (0) here and GONE (8) in hideCover, so the cover
     * covers the video whenever playback is not confirmed.
     */
    protected void showCover() {
        if (this.thumbView != null) {
            this.thumbView.setVisibility(0);
        }
    }

    protected void hideCover() {
        if (this.thumbView != null) {
            this.thumbView.setVisibility(8);
        }
    }

    /**
     * The flag and the button look change at once, but the player changes only while this ad
     * plays. Otherwise the flag takes effect through the volume argument the next time
     * playbackStarter runs.
     */
    protected void mute() {
        this.muted = true;
        if (this.actionHandler != null) {
            this.actionHandler.showMuted();
        }
        if (this.videoPlayer != null && this.videoPlayer.isPlaying(this.adKey)) {
            this.videoPlayer.setMuted(this.muted);
        }
    }

    /**
     * Same rule as mute(): a player that is not playing this ad is left untouched until the next
     * play call.
     */
    protected void unmute() {
        this.muted = false;
        if (this.actionHandler != null) {
            this.actionHandler.showUnmuted();
        }
        if (this.videoPlayer != null && this.videoPlayer.isPlaying(this.adKey)) {
            this.videoPlayer.setMuted(this.muted);
        }
    }

    @Override
    public void setMuted(boolean muted) {
        if (muted) {
            mute();
        } else {
            unmute();
        }
    }

    @Override
    public boolean isMuted() {
        return this.muted;
    }

    /**
     * Listeners are appended with no duplicate check, so a listener added twice receives each
     * notice twice.
     */
    @Override
    public void addProgressListener(ProgressListener listener) {
        this.observers.add(listener);
    }

    /**
     * Uses the full body width and the height computed for the video asset. Rule 14 centres it
     * horizontally, and the top margin pushes it down by the border size.
     */
    protected RelativeLayout.LayoutParams createContainerParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.bodyWidth, computeImageHeight(ADProfile.AssetType.VIDEO));
        params.addRule(14);
        params.topMargin = this.borderSize;
        return params;
    }

    protected RelativeLayout.LayoutParams createVideoParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.bodyWidth, computeImageHeight(ADProfile.AssetType.VIDEO));
        // Rule 13 centres the video inside its container.
        params.addRule(13);
        return params;
    }

    /**
     * The container gets id 100, which the cover's ALIGN_TOP rule points at. A new TextureView
     * gets id 200, which relayout looks up. Playback is tied to the texture's lifecycle here, and
     * taps on the video toggle mute.
     */
    protected RelativeLayout createVideoContainer(TextureView videoView) {
        RelativeLayout.LayoutParams containerParams = createContainerParams();
        RelativeLayout container = new RelativeLayout(this.activity);
        container.setLayoutParams(containerParams);
        container.setId(100);
        RelativeLayout.LayoutParams videoParams = createVideoParams();
        TextureView shownVideoView = new TextureView(this.activity);
        shownVideoView.setId(200);
        shownVideoView.setLayoutParams(videoParams);
        shownVideoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // The surface goes with its texture, and playback waits for the next one.
                BaseVideoCard.this.surfaceReady = false;
                if (BaseVideoCard.this.videoSurface != null) {
                    BaseVideoCard.this.videoSurface.release();
                    BaseVideoCard.this.videoSurface = null;
                }
                // Returning true lets TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Wraps the texture in a Surface for the player. If start() already ran, this is
                // the moment playback begins.
                BaseVideoCard.this.videoSurface = new Surface(surface);
                BaseVideoCard.this.surfaceReady = true;
                if (BaseVideoCard.this.attached) {
                    BaseVideoCard.this.startPlayback();
                }
            }
        });
        shownVideoView.setOnClickListener(this.muteClickListener);
        container.addView(shownVideoView);
        return container;
    }

    protected RelativeLayout.LayoutParams createCoverParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.bodyWidth, computeImageHeight(ADProfile.AssetType.COVER));
        // Rule 6 is ALIGN_TOP against id 100, so the cover sits over the video container. Its
        // height comes from the cover asset, not the video.
        params.addRule(6, 100);
        params.addRule(14);
        return params;
    }

    protected ImageView createCoverView() {
        RelativeLayout.LayoutParams coverParams = createCoverParams();
        ImageView cover = new ImageView(this.activity);
        // -1 is opaque white as an ARGB int.
        cover.setBackgroundColor(-1);
        cover.setScaleType(ImageView.ScaleType.FIT_XY);
        cover.setLayoutParams(coverParams);
        bindView(ADProfile.AssetType.COVER, cover);
        return cover;
    }

    /**
     * Anchored top-left (rules 10 and 9), with wrap-content (-2) width and the style's wave
     * height. Its click toggles mute rather than opening the ad.
     */
    protected ClickTracker createCtaButton() {
        EqualizerBase ctaButton = new EqualizerStyle(this.adFormat, this.imageLoader, this.dimensionProvider);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, ctaButton.getWaveHeight());
        params.addRule(10);
        params.addRule(9);
        params.topMargin = ctaButton.getWaveMarginTop();
        params.leftMargin = ctaButton.getWaveMarginLeft();
        ClickTracker equalizer = ClickTracker.create(this.activity, ctaButton, params);
        equalizer.setOnClickListener(this.muteClickListener);
        return equalizer;
    }

    /**
     * Anchored top-right (rules 10 and 11) with margins from the dimension provider. The text size
     * dimension also sets the height, and the label counts from the video asset's duration.
     */
    protected CountdownLabel createCountdownView() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.dimensionProvider.getDimension(ScreenLayout.Dimension.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_WIDTH), this.dimensionProvider.getDimension(ScreenLayout.Dimension.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_SIZE));
        params.addRule(10);
        params.addRule(11);
        params.topMargin = this.dimensionProvider.getDimension(ScreenLayout.Dimension.EXPANDABLE_VIDEO_COUNTDOWN_TOP_MARGIN);
        params.rightMargin = this.dimensionProvider.getDimension(ScreenLayout.Dimension.EXPANDABLE_VIDEO_COUNTDOWN_RIGHT_MARGIN);
        params.addRule(14);
        CountdownLabel countdownLabel = new CountdownLabel(this.activity, ((ADProfile.VideoAsset) this.profile.getAsset(ADProfile.AssetType.VIDEO)).getDuration(), this.dimensionProvider.getDimension(ScreenLayout.Dimension.EXPANDABLE_VIDEO_COUNTDOWN_TEXT_SIZE));
        countdownLabel.setLayoutParams(params);
        return countdownLabel;
    }

    /**
     * After a successful parent resume, each observer gets onStart. onPause mirrors this with
     * onStop. Both return true when there are no observers.
     */
    @Override
    public boolean onResume() {
        if (!super.onResume()) {
            return false;
        }
        if (this.observers == null || this.observers.size() <= 0) {
            return true;
        }
        for (ProgressListener nextP : this.observers) {
            nextP.onStart();
        }
        return true;
    }

    @Override
    public boolean onPause() {
        if (!super.onPause()) {
            return false;
        }
        if (this.observers == null || this.observers.size() <= 0) {
            return true;
        }
        for (ProgressListener nextP : this.observers) {
            nextP.onStop();
        }
        return true;
    }
}
