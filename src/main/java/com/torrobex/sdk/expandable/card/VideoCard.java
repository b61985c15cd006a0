/*
 * Plays a video from the file cache on a TextureView surface through the shared VideoPlayer, and
 * drives the progress observers and playback widgets around it. startPlayback runs
 * prepareRunnable, which passes the surface, volume and file path to the player. Once the player
 * is prepared, pollRunnable checks every 33 ms until playback is under way, then onPlaybackStarted
 * posts progressUpdater, which feeds observers every 15 ms. Completion, errors and stop all end in
 * onPlaybackPaused, which sends onComplete to every observer and cancels both runnables. The
 * resumed flag holds the mute state: it picks volume 0 when true, and setMuted and isMuted map
 * directly onto it.
 */
package com.torrobex.sdk.expandable.card;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import com.torrobex.sdk.layout.ScreenAdapter;
import com.torrobex.sdk.layout.ScreenLayout;
import com.torrobex.sdk.layout.ScreenMetrics;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.AssetType;
import com.torrobex.sdk.model.ADProfile.Format;
import com.torrobex.sdk.model.ADProfile.ProfileFlag;
import com.torrobex.sdk.model.ADProfile.VideoAsset;
import com.torrobex.sdk.model.AdFormat;
import com.torrobex.sdk.prefetch.AdManager;
import com.torrobex.sdk.prefetch.VideoPlayer;
import com.torrobex.sdk.view.FixedImageView;
import com.torrobex.sdk.view.FixedTextureView;
import com.torrobex.sdk.ui.view.audio.AudioControl;
import com.torrobex.sdk.ui.view.equalizer.ClickTracker;
import com.torrobex.sdk.ui.view.equalizer.EqualizerBase;
import com.torrobex.sdk.ui.view.audio.RotatedEqualizer;
import com.torrobex.sdk.ui.view.audio.SplashEqualizer;
import com.torrobex.sdk.ui.view.audio.StickerEqualizer;
import com.torrobex.sdk.ui.view.audio.VideoEqualizer;
import com.torrobex.sdk.ui.view.widget.CountdownBar;
import com.torrobex.sdk.ui.view.widget.CountdownLabel;
import com.torrobex.sdk.ui.view.widget.IntervalTimer;
import com.torrobex.sdk.ui.view.widget.PlaybackButton;
import com.torrobex.sdk.util.FileCacheHelper;
import com.torrobex.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the video asset on a TextureView surface. Playback needs both attached (set in start)
 * and surfaceReady. Whichever of the two happens second starts playback, unless the video has
 * already completed.
 */
public abstract class VideoCard extends AdPlayer {
	/**
	 * Shared player from AdManager; every call passes adKey, so isPlaying and cancel refer to this
	 * card's ad.
	 */
	protected VideoPlayer player = null;
	/**
	 * Gets onStart and onStop from onResume and onPause, onProgress from progressUpdater, and
	 * onComplete from onPlaybackPaused; listeners are appended with no duplicate check.
	 */
	protected List<ProgressListener> observers = null;
	protected ProgressListener progressListener = null;

	protected FixedTextureView videoView = null;
	/**
	 * Wraps the current SurfaceTexture: it is created when the texture becomes available and
	 * released and set to null when the texture is destroyed, and prepareRunnable does nothing
	 * while it is null.
	 */
	protected Surface surface = null;

	protected FixedImageView coverView = null;
	protected PlaybackButton replayButton = null;
	protected ClickTracker progressView = null;
	protected AudioControl audioControl = null;
	protected PlaybackButton closeButton = null;
	protected CountdownLabel countdownView = null;

	protected boolean surfaceReady = false;
	/**
	 * True means muted: prepareRunnable then passes volume 0.0f, and isMuted returns this value.
	 * It starts true, so a first playback is silent.
	 */
	protected boolean resumed = true;
	/**
	 * Set by onVideoCompleted and cleared only by restartState, so once the video ends nothing but
	 * a tap can replay it.
	 */
	protected boolean completed = false;
	protected boolean started = false;
	/**
	 * True from onPlaybackStarted until onPlaybackPaused; onPlayerError pauses only while it is
	 * set.
	 */
	protected boolean playing = false;
	/**
	 * True between a successful start and stop; polling and the surface callback start nothing
	 * while it is false.
	 */
	protected boolean attached = false;
	protected boolean hasCountdown = false;
	/**
	 * -1 means no dismiss timer; otherwise this holds the DISMISS_TIME flag value cast to long.
	 */
	protected long dismissTime = -1L;

	public VideoCard(Activity activity, AdFormat adFormat, ADProfile profile,
	        CardFactory.CardEventListener stateListener) {
		super(activity, adFormat, profile, stateListener);
		player = AdManager.getInstance(activity).getVideoPlayer();
		// The countdown is shown or hidden only when the screen aspect ratio is supported.
		hasCountdown = this.isRatioSupported();
		observers = new ArrayList<ProgressListener>();

		if (this.profile.hasFlag(ProfileFlag.DISMISS_TIME)) {
			dismissTime = (long) profile.getFlagValue(
			        ProfileFlag.DISMISS_TIME);
		}
	}

	@Override
	public void addContent(RelativeLayout parent) {
		super.addContent(parent);

		// Each addContent call with a dismiss time appends another IntervalTimer, so calling it
		// twice would give two timers.
		if (dismissTime != -1) {
			// The timer joins observers, so it gets the same start, stop, progress and complete
			// calls as the other listeners.
			observers.add(new IntervalTimer(dismissTime,
			        new IntervalTimer.OnElapsedListener() {
				        @Override
				        public void onElapsed() {
					        if (eventListener != null) {
						        eventListener.onDismiss();
					        }
				        }
			        }));
		}
	}

	@Override
	public boolean start() {
		// If the superclass refuses to start, no flag changes and playback is not attempted.
		if (!super.start()) {
			return false;
		}

		attached = true;

		// Without a surface, playback is deferred; onSurfaceTextureAvailable starts it later
		// because attached is now true.
		if (!surfaceReady) {
			return true;
		}

		// Playback is not restarted if this ad is already playing or has finished; a finished
		// video waits for onVideoClicked to call restartState.
		if (!player.isPlaying(adKey) && !completed) {
			startPlayback();
		}

		return true;
	}

	@Override
	public boolean stop() {
		if (!super.stop()) {
			return false;
		}

		// Stopping always returns the card to muted, so the next start plays silently and the
		// controls show the muted state.
		this.resume();

		// Drops any queued prepare or poll runs, so none of them fires after the card has stopped.
		if (handler != null) {
			handler.removeCallbacks(prepareRunnable);
			handler.removeCallbacks(pollRunnable);
		}

		// stopPlayback cancels the player and then calls onPlaybackPaused, so observers get
		// onComplete even when stopped early.
		if (attached) {
			stopPlayback();
		}

		attached = false;
		return true;
	}

	protected Runnable prepareRunnable = new Runnable() {
		@Override
		public void run() {
			// Both the player and a live surface are needed; without them, play is skipped until a
			// later startPlayback.
			if (player == null || surface == null) {
				return;
			}

			// Any playback already running for this ad is cancelled first, so a replay starts a
			// fresh play request.
			if (player.isPlaying(adKey)) {
				player.cancel(adKey);
			}

			VideoAsset asset = (VideoAsset) profile.getAsset(AssetType.VIDEO);
			// Volume is 0.0f when resumed (muted) and 1.0f otherwise; the path is the cache
			// directory string joined directly to the asset file name, with no separator added.
			player.play(adKey, profile, position, surface,
			        resumed ? 0.0f : 1.0f,
			        FileCacheHelper.getInstance(activity).getCacheDir()
			                + asset.getFileName(), shouldAutoStart(),
			        preparedListener, completionListener, errorListener);
		}
	};

	/**
	 * Preparation only starts polling; onPlaybackStarted waits until pollRunnable sees the video
	 * actually advancing.
	 */
	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer player) {
			schedulePoll();
		};
	};

	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer player) {
			onVideoCompleted(player);
		}
	};

	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer player, int what, int extra) {
			return onPlayerError(player, what, extra);
		}
	};

	/**
	 * Polling is scheduled only while attached, so a card stopped during preparation never enters
	 * the started state.
	 */
	private void schedulePoll() {
		if (handler != null && attached) {
			handler.postDelayed(pollRunnable, 33);
		}
	}

	private void onVideoCompleted(final MediaPlayer player) {
		// Setting completed blocks automatic restarts from start and from the surface callback.
		completed = true;
		// onPlaybackPaused also tells every observer onComplete and hides the countdown.
		onPlaybackPaused();
	}

	/**
	 * Passed to player.play as its auto-start argument; subclasses override it to change this.
	 */
	protected boolean shouldAutoStart() {
		return false;
	}

	/**
	 * Returns false only for RATIO_15 or RATIO_16. For non-sticker splash formats the ratio comes
	 * from screenAdapter, and for non-splash formats from dimensionProvider. VIEW cards and splash
	 * stickers always return true; for example, a non-splash card whose dimensionProvider reports
	 * RATIO_16 gets false.
	 */
	private boolean isRatioSupported() {
		if (adFormat == AdFormat.VIEW) {
			return true;
		}

		if (Format.isSplash(profile.getFormat())) {
			if (Format.isSticker(profile.getFormat())) {
				return true;
			}

			ScreenAdapter.AspectRatio ratio = screenAdapter.getAspectRatio();
			return !(ratio == ScreenAdapter.AspectRatio.RATIO_15 || ratio == ScreenAdapter.AspectRatio.RATIO_16);
		}

		ScreenLayout.AspectRatio ratio = dimensionProvider.getRatio();
		return !(ratio == ScreenLayout.AspectRatio.RATIO_15 || ratio == ScreenLayout.AspectRatio.RATIO_16);
	}

	/**
	 * Reached from pollRunnable; progressUpdater is posted right away, so observers get a first
	 * position without waiting 15 ms.
	 */
	protected void onPlaybackStarted() {
		playing = true;

		if (handler != null) {
			handler.post(progressUpdater);
		}

		if (hasCountdown && countdownView != null) {
			countdownView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shared by completion, errors and stop, so observers can receive onComplete more than once,
	 * for example on completion and again on a later stop.
	 */
	protected void onPlaybackPaused() {
		playing = false;

		for (ProgressListener timer : observers) {
			timer.onComplete();
		}

		if (handler != null) {
			handler.removeCallbacks(pollRunnable);
			handler.removeCallbacks(progressUpdater);
		}

		if (countdownView != null && hasCountdown) {
			countdownView.setVisibility(View.GONE);
		}
	}

	/**
	 * Returning true marks the error as handled, so MediaPlayer does not then call the completion
	 * listener and completed stays false.
	 */
	protected boolean onPlayerError(MediaPlayer player, int what, int extra) {
		if (playing) {
			onPlaybackPaused();
		}

		return true;
	}

	/**
	 * Re-checks every 33 ms until the player reports this ad as playing at a position above 100.
	 * For example, 66 keeps polling and 132 calls onPlaybackStarted, which ends the loop.
	 */
	private Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			// Detaching, or losing the player or handler, ends the loop without reposting.
			if (player == null || handler == null || !attached) {
				return;
			}

			if (!player.isPlaying(adKey) || player.getPosition() <= 100) {
				handler.postDelayed(pollRunnable, 33);
				return;
			}

			onPlaybackStarted();
		}
	};

	/**
	 * Runs the prepare step immediately on the calling thread rather than posting it to the
	 * handler.
	 */
	protected void startPlayback() {
		prepareRunnable.run();
	}

	protected void stopPlayback() {
		if (player != null) {
			player.cancel(adKey);
			onPlaybackPaused();
		}
	}

	/**
	 * Splash video stickers keep their close button and cover hidden; every other format shows
	 * whichever of the two exist.
	 */
	protected void showControls() {
		if (profile.getFormat() == Format.SPLASH_VIDEO_STICKER) {
			return;
		}

		if (closeButton != null) {
			closeButton.setVisibility(View.VISIBLE);
		}

		if (coverView != null) {
			coverView.setVisibility(View.VISIBLE);
		}
	}

	protected void hideControls() {
		if (closeButton != null) {
			closeButton.setVisibility(View.GONE);
		}

		if (coverView != null) {
			coverView.setVisibility(View.GONE);
		}
	}

	protected void showReplay() {
		if (replayButton != null) {
			replayButton.setVisibility(View.VISIBLE);
		}
	}

	protected void hideReplay() {
		if (replayButton != null) {
			replayButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Mutes: it sets resumed, shows the muted indicator and the audio control, and changes the
	 * live player only while this ad plays; otherwise the volume takes effect at the next play.
	 */
	protected void resume() {
		resumed = true;

		if (progressView != null) {
			progressView.showMuted();
		}

		if (audioControl != null) {
			audioControl.setVisibility(View.VISIBLE);
		}

		if (player != null && player.isPlaying(adKey)) {
			player.setMuted(resumed);
		}
	}

	/**
	 * Unmutes: it clears resumed, shows the unmuted indicator and hides the audio control; the
	 * player is changed only if this ad is playing.
	 */
	protected void pause() {
		resumed = false;

		if (progressView != null) {
			progressView.showUnmuted();
		}

		if (audioControl != null) {
			audioControl.setVisibility(View.GONE);
		}

		if (player != null && player.isPlaying(adKey)) {
			player.setMuted(resumed);
		}
	}

	@Override
	public void setMuted(boolean muted) {
		if (muted) {
			resume();
		} else {
			pause();
		}
	}

	@Override
	public boolean isMuted() {
		return resumed;
	}

	@Override
	public void addProgressListener(ProgressListener listener) {
		// No duplicate check, so a listener added twice is notified twice.
		observers.add(listener);
	}

	/**
	 * A tap on the video or its sound controls: switches the sound while the video plays and
	 * tells the host; replays the video once it has ended.
	 */
	protected void onVideoClicked() {
		if (player == null) {
			return;
		}

		// When the video is not playing and has not completed, for example while it is still
		// preparing, a tap does nothing.
		if (!player.isPlaying(adKey)) {
			if (completed) {
				restartState();
			}
		} else if (resumed) {
			pause();
			if (eventListener != null) {
				eventListener.onUnmute();
			}
		} else {
			resume();
			if (eventListener != null) {
				eventListener.onMute();
			}
		}
	}

	/**
	 * Plays the video again from its start and reports the replay to the host.
	 */
	protected void restartState() {
		// Clearing completed first lets start and the surface callback start playback again later.
		completed = false;
		if (eventListener != null) {
			eventListener.onReplay();
		}
		startPlayback();
	}

	/**
	 * Reposts itself every 15 ms from onPlaybackStarted until onPlaybackPaused removes it;
	 * removeCallbacks also drops any extra chains.
	 */
	protected Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			int position = player.getPosition();
			for (ProgressListener listener : observers) {
				listener.onProgress(position);
			}
			if (handler != null) {
				handler.postDelayed(progressUpdater, 15);
			}
		}
	};

	/**
	 * The listener ties the surface and surfaceReady to the texture's life. Whichever happens
	 * second, the texture becoming available or start, begins playback.
	 */
	protected FixedTextureView createVideoView(int width, int height) {
		FixedTextureView view = new FixedTextureView(activity, width, height);

		view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
			        int width, int height) {
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				// The surface goes with its texture, which TextureView then releases.
				VideoCard.this.surfaceReady = false;
				if (VideoCard.this.surface != null) {
					VideoCard.this.surface.release();
					VideoCard.this.surface = null;
				}
				return true;
			}

			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface,
			        int width, int height) {
				VideoCard.this.surface = new Surface(surface);
				VideoCard.this.surfaceReady = true;

				// Playback starts here only if start already ran and the video has not finished;
				// otherwise start or a tap begins it.
				if (!completed && attached) {
					startPlayback();
				}
			}
		});

		// Taps on the video go to the subclass's listener, as do taps on the audio control and the
		// progress view.
		view.setOnClickListener(createClickListener());
		return view;
	}

	protected abstract View.OnClickListener createClickListener();

	/**
	 * Builds a square control whose side comes from screenMetrics for splash stickers, from
	 * screenAdapter for other splash formats, and from dimensionProvider's
	 * SPLASH_AUDIO_TUTORIAL_SIZE for non-splash formats.
	 */
	protected AudioControl createAudioControl() {
		RelativeLayout.LayoutParams layout = null;
		if (Format.isSplash(profile.getFormat())) {
			if (Format.isSticker(profile.getFormat())) {
				layout = new RelativeLayout.LayoutParams(
				        screenMetrics
				                .getSize(ScreenMetrics.LayoutItem.GENERAL_AUDIO_TUTORIAL_SIZE),
				        screenMetrics
				                .getSize(ScreenMetrics.LayoutItem.GENERAL_AUDIO_TUTORIAL_SIZE));
			} else {
				layout = new RelativeLayout.LayoutParams(
				        screenAdapter
				                .getSize(ScreenAdapter.LayoutKey.GENERAL_AUDIO_TUTORIAL_SIZE),
				        screenAdapter
				                .getSize(ScreenAdapter.LayoutKey.GENERAL_AUDIO_TUTORIAL_SIZE));
			}
		} else {
			layout = new RelativeLayout.LayoutParams(
			        dimensionProvider
			                .getDimension(ScreenLayout.Dimension.SPLASH_AUDIO_TUTORIAL_SIZE),
			        dimensionProvider
			                .getDimension(ScreenLayout.Dimension.SPLASH_AUDIO_TUTORIAL_SIZE));
		}

		AudioControl audioControl = AudioControl.create(activity, imageLoader,
		        layout);
		audioControl.setOnClickListener(createClickListener());
		return audioControl;
	}

	protected ClickTracker createProgressView() {
		// The rotate format chooses the RotatedEqualizer only inside the splash branch, but the
		// right-aligned layout below applies whenever rotate is true.
		final boolean rotate = ADProfile.Format.SPLASH2_VIDEO_ROTATE == profile
		        .getFormat();

		EqualizerBase equalizer = null;
		if (ADProfile.Format.isSplash(profile.getFormat())) {
			if (rotate) {
				equalizer = new RotatedEqualizer(adFormat, imageLoader,
				        screenMetrics);
			} else if (Format.isSticker(profile.getFormat())) {
				equalizer = new StickerEqualizer(adFormat, imageLoader,
				        screenMetrics);
			} else {
				equalizer = new SplashEqualizer(adFormat, imageLoader,
				        screenAdapter);
			}
		} else {
			equalizer = new VideoEqualizer(adFormat, imageLoader, dimensionProvider);
		}

		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.WRAP_CONTENT, equalizer.getWaveHeight());
		layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layout.topMargin = equalizer.getWaveMarginTop();

		if (!rotate) {
			layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layout.leftMargin = equalizer.getWaveMarginLeft();
		} else {
			// For the rotate format the wave's left margin is used as the right margin, which
			// mirrors the placement to the top-right.
			layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layout.rightMargin = equalizer.getWaveMarginLeft();
		}

		ClickTracker clickTracker = ClickTracker
		        .create(activity, equalizer, layout);
		clickTracker.setOnClickListener(createClickListener());
		return clickTracker;
	}

	@Override
	public boolean onResume() {
		// Observers get onStart only when the superclass accepts the resume; onPause below mirrors
		// this with onStop.
		if (!super.onResume()) {
			return false;
		}

		// When there are no observers, this still returns true.
		if (observers == null || observers.size() <= 0) {
			return true;
		}

		for (ProgressListener progressListener : observers) {
			progressListener.onStart();
		}

		return true;
	}

	@Override
	public boolean onPause() {
		if (!super.onPause()) {
			return false;
		}

		if (observers == null || observers.size() <= 0) {
			return true;
		}

		for (ProgressListener progressListener : observers) {
			progressListener.onStop();
		}

		return true;
	}

	private RelativeLayout.LayoutParams createMarginParams(int width,
	        int leftMargin, int topMargin) {
		// Create the params to make the width fixed and height wrap content
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
		        width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout.leftMargin = leftMargin;
		layout.topMargin = topMargin;
		return layout;
	}

	/**
	 * Returns null when the marquee text is empty or the caption width is zero. The width is width
	 * minus both side margins, for example 720 - 20 - 20 = 680.
	 */
	protected CountdownBar createMarquee(int width, int textSize,
	        int topMargin, int leftMargin, int rightMargin, int bottomMargin,
	        int speed) {
		CountdownBar captionView = null;
		final String text = AdManager.getInstance(activity).getMarqueeText();

		if (!StringUtils.isEmpty(text)) {
			final int captionWidth = width - leftMargin - rightMargin;
			final RelativeLayout.LayoutParams captionLayout = new RelativeLayout.LayoutParams(
			        captionWidth, topMargin);

			CountdownBar.BarStyle captionStyle = new CountdownBar.BarStyle();
			captionStyle.text = text;
			captionStyle.textColor = Color.WHITE;
			captionStyle.shadowColor = Color.parseColor("#7f7f7f");
			captionStyle.layoutParams = captionLayout;
			captionStyle.textSize = textSize;
			captionStyle.speed = speed;

			if (captionWidth != 0) {
				captionView = CountdownBar.create(activity, captionStyle);
				captionView.updateLayout(createMarginParams(captionWidth,
				        leftMargin, bottomMargin));
			}
		}

		return captionView;
	}
}
