/*
 * Plays one ad video at a time on a single reused MediaPlayer, keyed by a caller string, and
 * reports how much of each run was watched. play cancels whatever key is current, opens a tracker
 * run, configures the player and prepares it asynchronously, then starts it once prepared. cancel
 * stops the player and resets it. PlaybackTracker reports elapsed time and percent through
 * AdManager whenever a run ends, restarts or is cancelled. Looping is done in the completion
 * listener, which replays from zero unless the app is in the background.
 */
package com.torrobex.sdk.prefetch;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.view.Surface;

import com.torrobex.sdk.config.SdkSettings;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.util.Logger;

public class VideoPlayer {

    /**
     * Holds one playback run. profileId -1 means no run is open, and then reportProgress does
     * nothing.
     */
    public class PlaybackTracker {
        public int profileId = -1;
        public int durationMs = 0;
        public int slot = 0;
        public int width = 0;
        public int height = 0;
        public long startTime = 0;
        public boolean audible = false;

        public void start(ADProfile profile, int slot) {
            // Closes any previous run before its fields are overwritten, so that run is reported
            // exactly once.
            reportProgress();

            this.profileId = profile.getId();
            this.slot = slot;
            this.width = profile.getWidth();
            this.height = profile.getHeight();
            // Requires the profile's VIDEO asset to be a VideoAsset.
            this.durationMs = videoDuration(profile);
            this.startTime = System.currentTimeMillis();
            this.audible = false;
        }
        public void stop() {
            reportProgress();

            profileId = -1;
            durationMs = 0;
            startTime = 0;
        }

        public void markAudible() {
            audible = true;
        }

        private int videoDuration(ADProfile profile) {
            ADProfile.VideoAsset va = (ADProfile.VideoAsset) profile.getAsset(ADProfile.AssetType.VIDEO);
            return va.getDuration();
        }

        private void reportProgress() {
            if (profileId == -1) {
                return;
            }

            long now = System.currentTimeMillis();
            // Elapsed time is wall clock since start, not the player position. With durationMs
            // 10000 and 4200 ms elapsed, playMs is 4200 and the percent is ceil(42.0) = 42. At
            // 12000 ms, playMs is capped to 10000 and the percent is 100. With durationMs 0,
            // playMs is 0, 0/0 is NaN and the cast gives 0.
            int play = (int) (now - startTime);
            int playMs = Math.min(play, durationMs);
            int playMin = (int) Math.ceil((100.0f * playMs) / durationMs);

            notifyProgress(this, playMs, playMin);
        }
    }

    private MediaPlayer player = null;
    private PlaybackTracker tracker = null;
    private String playingKey = null;
    private boolean looping = false;
    private Context context = null;
    /**
     * Starts true and follows the last volume set through play or setMuted.
     */
    private boolean muted = true;

    public VideoPlayer(Context context) {
        this.context = context;

        this.tracker = new PlaybackTracker();
        this.player = new MediaPlayer();
    }

    private void notifyProgress(PlaybackTracker tracker, int playMs, int playMin) {
        AdManager.getInstance(context).notifyProgress(tracker, playMs, playMin);
    }

    public synchronized boolean isPlaying(String key) {
        // True only when key is the current key and the player reports playing. A run that is
        // still preparing returns false.
        if (playingKey == null || !key.equals(playingKey)) {
            return false;
        } else {
            return player != null && player.isPlaying();
        }
    }

    public synchronized int getPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    public synchronized void setMuted(boolean muted) {
        float volume = (muted) ? 0.0f : 1.0f;
        if (player != null) {
            player.setVolume(volume, volume);
            this.muted = muted;

            // Unmuting marks the current run audible, and muting later does not clear it. audible
            // means the run was heard at some point.
            if (volume > 0.0f) {
                if (tracker != null) {
                    tracker.markAudible();
                }
            }
        }
    }

    public synchronized void play(String key,
                                  final ADProfile profile,
                                  final int ssId,
                                  Surface surface,
                                  float volume,
                                  String videoPath,
                                  boolean looping,
                                  final OnPreparedListener preparedListener,
                                  final OnCompletionListener completionListener,
                                  OnErrorListener errorListener) {
        try {
            // Cancelling reports the previous run and resets the player, which setDataSource below
            // requires.
            if (playingKey != null) {
                cancel(playingKey);
            }

            if (SdkSettings.isDevelop) {
                Logger.warn(String.format("PlayVideo[%s] [%d]", key, profile.getId()));
            }

            // The run opens before preparation, so prepare time counts toward the elapsed play
            // time.
            tracker.start(profile, ssId);
            if (volume > 0.0f) {
                tracker.markAudible();
                muted = false;
            } else {
                muted = true;
            }

            this.playingKey = key;
            this.looping = looping;

            player.setSurface(surface);
            player.setVolume(volume, volume);
            // Looping is left off in MediaPlayer itself, so each completion fires the listener and
            // every loop is reported as its own run.
            player.setLooping(false);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            player.setOnErrorListener(errorListener);
            player.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Every completion closes the current run and reports its progress.
                    tracker.stop();

                    // check app visibility
                    SdkController.ContextState state
                        = AdManager.getInstance(context).getContextState();
                    if (VideoPlayer.this.looping) {
                        // In the background, looping ends and the caller's completion listener
                        // runs instead. playingKey stays set, so cancel with that key still resets
                        // the player.
                        if (state != null && state.getVisibility()
                                == SdkController.ContextState.Visibility.BACKGROUND) {
                            if (completionListener != null) {
                                completionListener.onCompletion(mp);
                            }
                        } else {
                            // Each loop opens a new run, which is audible if the player is
                            // currently unmuted.
                            tracker.start(profile, ssId);
                            if (false == muted) {
                                tracker.markAudible();
                            }
                            mp.seekTo(0);
                            mp.start();
                        }
                    } else {
                        if (completionListener != null) {
                            completionListener.onCompletion(mp);
                        }
                    }
                }
            });

            player.setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback starts before the caller's prepared listener is told.
                    mp.start();
                    if (preparedListener != null) {
                        preparedListener.onPrepared(mp);
                    }
                }
            });

            player.setDataSource(videoPath);
            player.prepareAsync();
        } catch (Exception e) {
            // A run that could not start is dropped unreported, and the caller hears of it.
            Logger.error(e);
            playingKey = null;
            tracker.profileId = -1;
            player.reset();
            if (errorListener != null) {
                errorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    public synchronized void cancel(String key) {
        // Calls with any key other than the current one do nothing.
        if (playingKey == null || !playingKey.equals(key)) {
            return;
        }

        playingKey = null;
        if (SdkSettings.isDevelop) {
            Logger.warn(String.format("CancelVideo[%s]", key));
        }

        tracker.stop();
        muted = true;

        // reset returns the player to idle, which setDataSource in play requires. stop throws in
        // the idle and error states that a failed play leaves; reset then still runs.
        try {
            player.stop();
        } catch (IllegalStateException e) {
            Logger.error(e);
        }
        player.reset();
    }
}
