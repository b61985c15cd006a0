/*
 * Loads one profile for a placement, lets the app read its assets and register views, and tracks
 * the ad's impression and clicks; MediaView plays the ad's video in a layout. Each loadAd draws a
 * fresh random key, and results reach the main thread only while that key is still current, so a
 * later load supersedes an earlier one. The impression is tracked once per loaded profile, as soon
 * as both the profile and the registered views exist, in either order. A MediaView links itself to
 * the ad through its mediaView field, so a profile that arrives after the link still gets its
 * video view. Playback runs on the shared VideoPlayer under the MediaView's own key, and start,
 * progress, end, mute and unmute are reported to the ad's listener.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrobex.sdk.event.EventType;
import com.torrobex.sdk.listener.AdLoadCallback;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.AssetType;
import com.torrobex.sdk.prefetch.AdManager;
import com.torrobex.sdk.prefetch.VideoPlayer;
import com.torrobex.sdk.util.FileCacheHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * One native ad of a placement: the assets of a READY profile for the app to lay out (title
 * APP_NAME, body APP_DESCRIPTION, call to action INFO, icon ICON), taps on the views the app
 * registers tracked as clicks, and its video played by a MediaView.
 */
public class NativeAdImpl {
    private Context context = null;
    private String placement = null;
    /**
     * Tied to the main looper, so every listener callback that is posted through it runs on the UI
     * thread.
     */
    private Handler handler = null;
    private __AdListener adListener = null;

    private ADProfile profile = null;
    /**
     * Key of the current request; it is also sent with each tracked event, so events refer to the
     * request that loaded the profile.
     */
    private String key = null;
    /**
     * Reset on each load, so every new profile gets exactly one impression.
     */
    private boolean impressed = false;
    private boolean autoControlVolume = true;
    /**
     * Views that currently carry clickListener; unregisterView empties the list.
     */
    private List<View> clickables = new ArrayList<View>();
    /**
     * Kept here so views registered later also get the app's touch listener.
     */
    private View.OnTouchListener touchListener = null;
    /**
     * Set by MediaView.setNativeAd, so a profile that loads later can add the video view.
     */
    private MediaView mediaView = null;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps before a profile has loaded are ignored and not tracked.
            if (profile == null) {
                return;
            }
            track(EventType.CLICK);
            if (adListener != null) {
                adListener.onAdClicked();
            }
        }
    };

    public NativeAdImpl(Context context, String placement) {
        this.context = context;
        this.placement = placement;
        this.handler = new Handler(context.getMainLooper());
    }

    public void setAdListener(__AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Asks the loader for a READY profile of the placement; one that is not ready yet is waited
     * for as long as the loader keeps requests (the timeout is not used).
     */
    public void loadAd(long timeout) {
        AdManager am = AdManager.getInstance(context);
        // A blocked placement reports an error without sending any request.
        if (am.isPlacementBlocked(placement)) {
            fail();
            return;
        }
        am.recordRequest(placement, 0);

        // A new key on every call, for example "p_" plus a random UUID. If a second loadAd runs
        // before the first result arrives, key holds the second value, and the first result is
        // dropped at the check below.
        key = placement + "_" + UUID.randomUUID();
        // A final copy for the callback, since the key field may change before the callback runs.
        final String request = key;
        am.getProfileLoader().requestProfile(request, placement, 0, new AdLoadCallback() {
            @Override
            public void onADLoaded(String requestId, final ADProfile loaded) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The check runs after the post, so it sees any key set on the main thread
                        // in the meantime.
                        if (request.equals(key)) {
                            onLoaded(loaded);
                        }
                    }
                });
            }

            @Override
            public void onFailed(ADProfile failed, int errorCode) {
                // Failures are not compared with the current key, so any failing request reports
                // NO_FILL.
                fail();
            }
        }, null);
    }

    private void fail() {
        // The listener is read when the posted task runs, not when the failure happens.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onError(AdError.NO_FILL_ERROR);
                }
            }
        });
    }

    private void onLoaded(ADProfile loaded) {
        profile = loaded;
        impressed = false;
        // Views registered before the load get their impression now.
        if (!clickables.isEmpty()) {
            impress();
        }
        // A MediaView linked before the load adds its video view now that the asset is known.
        if (mediaView != null) {
            mediaView.bind();
        }
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    /**
     * The ad is shown once it is loaded and its views are registered.
     */
    private void impress() {
        if (profile == null || impressed) {
            return;
        }
        impressed = true;
        track(EventType.IMPRESSION);
        if (adListener != null) {
            adListener.onAdImpression();
        }
    }

    private void track(EventType type) {
        // Reads profile.getId(), so callers check for a profile first; clickListener and impress
        // both do this.
        AdManager.getInstance(context).trackEvent(profile.getId(), 0, placement, key, "*", type);
    }

    public void registerViewForInteraction(View view) {
        registerViewForInteraction(view, Collections.singletonList(view));
    }

    /**
     * Taps on the clickable views (of the ad's view) are the ad's clicks; other taps are not.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void registerViewForInteraction(View view, List clickableViews) {
        // Clears the listeners of any earlier registration, so the new list replaces the old one
        // instead of adding to it.
        unregisterView();
        // The list is raw; an element that is not a View fails with ClassCastException in the loop
        // below.
        clickables.addAll(clickableViews);
        for (View clickable : clickables) {
            clickable.setOnClickListener(clickListener);
            clickable.setOnTouchListener(touchListener);
        }
        // Tracks the impression now if the profile has already loaded.
        impress();
    }

    public void setOnTouchListener(View.OnTouchListener listener) {
        touchListener = listener;
        // Applies to the views already registered; later views get it through the touchListener
        // field.
        for (View clickable : clickables) {
            clickable.setOnTouchListener(listener);
        }
    }

    public void unregisterView() {
        for (View clickable : clickables) {
            clickable.setOnClickListener(null);
            // Touch listeners are removed too, but touchListener stays set for the next
            // registration.
            clickable.setOnTouchListener(null);
        }
        clickables.clear();
    }

    private String text(AssetType type) {
        ADProfile.Asset asset = profile == null ? null : profile.getAsset(type);
        // Only HtmlContent assets give text; a missing asset or another type gives null.
        return asset instanceof ADProfile.HtmlContent ? ((ADProfile.HtmlContent) asset).getText() : null;
    }

    public String getAdTitle() {
        return text(AssetType.APP_NAME);
    }

    public String getAdBody() {
        return text(AssetType.APP_DESCRIPTION);
    }

    public String getAdCallToAction() {
        return text(AssetType.INFO);
    }

    /**
     * The icon's cached file, as a file URL.
     */
    public NativeAd.Image getAdIcon() {
        ADProfile.Asset icon = profile == null ? null : profile.getAsset(AssetType.ICON);
        // Only an EndCardInfo asset counts as an icon.
        if (!(icon instanceof ADProfile.EndCardInfo)) {
            return null;
        }
        // The cache directory and the file name are joined directly, with no separator added
        // between them.
        File file = new File(FileCacheHelper.getInstance(context).getCacheDir() + icon.getFileName());
        // downloadAndDisplayImage turns this file URL back into its path.
        return new NativeAd.Image(Uri.fromFile(file).toString(), icon.getWidth(), icon.getHeight());
    }

    public boolean hasVideoContent() {
        return profile != null && ADProfile.Format.isVideo(profile.getFormat());
    }

    public int getAdId() {
        return profile == null ? 0 : profile.getId();
    }

    public String getEngageUrl() {
        return profile == null ? null : profile.getTriggers().getResponse("*", EventType.CLICK).getValue();
    }

    /**
     * True (the default): a tap on the media view's video switches its sound.
     */
    public void setIsAutoControllVolume(boolean autoControl) {
        this.autoControlVolume = autoControl;
    }

    /**
     * Shows the image file of the URL (an ad's image is its cached file) in the view.
     */
    public static void downloadAndDisplayImage(NativeAd.Image image, final ImageView imageView) {
        final String path = Uri.parse(image.getUrl()).getPath();
        // The same path is passed as both of the loader's first two arguments.
        AdManager.getInstance(imageView.getContext()).getBitmapLoader().load(path, path, imageView);
    }

    /**
     * Plays the video of a native ad in the layout it is given, through the core's VideoPlayer.
     * It starts muted and, with autoplay (the default), as soon as it can be drawn.
     */
    public static class MediaView {
        private RelativeLayout layout = null;
        private VideoPlayer player = null;
        /**
         * A random key per MediaView, so isPlaying, cancel and play on the shared player refer
         * only to this view's playback.
         */
        private String playerKey = "media_" + UUID.randomUUID();
        private NativeAdImpl ad = null;
        private TextureView videoView = null;
        /**
         * Set when the texture becomes available and cleared when it is destroyed; play needs it
         * to be set.
         */
        private Surface surface = null;
        private View.OnTouchListener touchListener = null;
        private NativeAd.FullScreenMode mode = NativeAd.FullScreenMode.NONE;
        private boolean autoplay = true;
        /**
         * Starts muted; play turns this into a volume of 0.0 or 1.0.
         */
        private boolean muted = true;
        private Handler handler = null;

        /**
         * Every 15 ms while the video plays, as the cards tick: its position out of its duration (ms).
         */
        private Runnable progressTicker = new Runnable() {
            @Override
            public void run() {
                // Ticking stops by itself once the view is detached or this key is no longer
                // playing; stop also removes any pending tick.
                if (ad == null || !player.isPlaying(playerKey)) {
                    return;
                }
                if (ad.adListener != null) {
                    // Assumes the profile has a VIDEO asset, as hasVideoContent did before play.
                    ADProfile.VideoAsset video = (ADProfile.VideoAsset) ad.profile.getAsset(AssetType.VIDEO);
                    ad.adListener.onVideoProgress(player.getPosition(), video.getDuration());
                }
                handler.postDelayed(progressTicker, 15);
            }
        };

        private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Progress reporting starts only once the player is prepared.
                handler.post(progressTicker);
                if (ad != null && ad.adListener != null) {
                    ad.adListener.onVideoStart();
                }
            }
        };

        private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (ad != null && ad.adListener != null) {
                    ad.adListener.onVideoEnd();
                }
            }
        };

        public MediaView(RelativeLayout layout) {
            this.layout = layout;
            this.player = AdManager.getInstance(layout.getContext()).getVideoPlayer();
            this.handler = new Handler(layout.getContext().getMainLooper());
        }

        public void setNativeAd(NativeAdImpl nativeAd) {
            // Removes any earlier video view and link before attaching the new ad.
            destroy();
            ad = nativeAd;
            if (ad != null) {
                // The back link lets the ad call bind when its profile loads later.
                ad.mediaView = this;
                bind();
            }
        }

        /**
         * Puts the video view of a loaded video ad in the layout.
         */
        private void bind() {
            // Runs only with a linked ad. It returns early if the view already exists or the ad
            // has no video yet, for example before its profile has loaded.
            if (videoView != null || !ad.hasVideoContent()) {
                return;
            }
            videoView = new TextureView(layout.getContext());
            videoView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            // The angle follows the full-screen mode that is set at this time.
            videoView.setRotation(rotation());
            videoView.setOnTouchListener(touchListener);
            videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                    surface = new Surface(texture);
                    // With autoplay, playback starts as soon as there is a surface to draw on.
                    if (autoplay) {
                        play();
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                    stop();
                    surface = null;
                    // Returning true lets the TextureView release the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                }
            });
            videoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps change the sound only with auto volume control on and while this key is
                    // playing.
                    if (ad == null || !ad.autoControlVolume || !player.isPlaying(playerKey)) {
                        return;
                    }
                    if (muted) {
                        unmute();
                        ad.track(EventType.UNMUTE);
                        if (ad.adListener != null) {
                            ad.adListener.onAdUnmute();
                        }
                    } else {
                        mute();
                        ad.track(EventType.MUTE);
                        if (ad.adListener != null) {
                            ad.adListener.onAdMute();
                        }
                    }
                }
            });
            layout.addView(videoView);
        }

        public void play() {
            // Needs a surface, a video ad and no playback already running under this key; a call
            // during playback does not restart it.
            if (surface == null || ad == null || !ad.hasVideoContent() || player.isPlaying(playerKey)) {
                return;
            }
            ADProfile.Asset video = ad.profile.getAsset(AssetType.VIDEO);
            player.play(playerKey, ad.profile, 0, surface, muted ? 0.0f : 1.0f,
                    FileCacheHelper.getInstance(layout.getContext()).getCacheDir() + video.getFileName(),
                    false, preparedListener, completionListener, null);
        }

        public void stop() {
            // Removes pending ticks before cancelling, so no progress is reported after the stop.
            handler.removeCallbacks(progressTicker);
            player.cancel(playerKey);
        }

        public void mute() {
            muted = true;
            // When nothing is playing, only the flag changes, and the next play applies it through
            // the volume.
            if (player.isPlaying(playerKey)) {
                player.setMuted(true);
            }
        }

        public void unmute() {
            muted = false;
            if (player.isPlaying(playerKey)) {
                player.setMuted(false);
            }
        }

        public boolean isMute() {
            return muted;
        }

        public void setAutoplay(boolean autoplay) {
            this.autoplay = autoplay;
        }

        /**
         * Full screen turns the video to the side of the screen that is up.
         */
        public void setFullScreenMode(NativeAd.FullScreenMode mode) {
            this.mode = mode;
            if (videoView != null) {
                videoView.setRotation(rotation());
            }
        }

        private float rotation() {
            // RIGHT_SIDE_UP gives 90 degrees, LEFT_SIDE_UP gives -90, and NONE gives 0.
            return mode == NativeAd.FullScreenMode.RIGHT_SIDE_UP ? 90
                    : mode == NativeAd.FullScreenMode.LEFT_SIDE_UP ? -90 : 0;
        }

        public boolean isFullScreen() {
            return mode != NativeAd.FullScreenMode.NONE;
        }

        public void setTouchListener(View.OnTouchListener listener) {
            touchListener = listener;
            if (videoView != null) {
                videoView.setOnTouchListener(listener);
            }
        }

        /**
         * The video stops while the window is hidden and, with autoplay, plays again when shown.
         */
        public void onWindowVisibilityChanged(int visibility) {
            if (visibility != View.VISIBLE) {
                // Hiding the window also ends progress ticks, because stop removes them.
                stop();
            } else if (autoplay) {
                play();
            }
        }

        public void destroy() {
            stop();
            if (videoView != null) {
                layout.removeView(videoView);
                videoView = null;
                surface = null;
            }
            // Clears the back link only if it still points here, so a MediaView attached to this
            // ad later keeps its link.
            if (ad != null && ad.mediaView == this) {
                ad.mediaView = null;
            }
            ad = null;
        }
    }
}
