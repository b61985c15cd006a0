package com.torrobex.sdk;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.torrobex.sdk.bridge.DisplayAdProxy;
import com.torrobex.sdk.core.SdkManager;

/**
 * Base class for a display ad type.
 * DisplayAd represents an ad unit. It handles loading and rendering display ads.
 * Each DisplayAd instance you create contains a single ad unit.
 */
public class DisplayAd extends Ad
{
    /**
     * Bound to the activity's main looper, so every listener callback runs on the UI thread
     * whatever thread the SDK reports from.
     */
    private Handler mainHandler = null;

    /**
     * All ad work is forwarded to this proxy; this class only adapts listeners and threads.
     */
    private DisplayAdProxy impl = null;

    /**
     * Creates a DisplayAd.
     *
     * @param ctx the activity.
     * @param pid placement id of the ad.
     */
    public DisplayAd(Activity ctx, String pid)
    {
        mainHandler = new Handler(ctx.getMainLooper());
        // The proxy is built from the SDK singleton for this activity; pid is passed on unchecked.
        impl = new DisplayAdProxy(SdkManager.getInstance(ctx), ctx, pid);
    }

    /**
     * Sets an adListener on the ad; its callbacks are posted to the main thread.
     *
     * @param listener The AdListener that will be notified.
     */
    public void setAdListener(final AdListener listener)
    {
        // A null listener is handed on unwrapped, and no adapter is built for it.
        if (listener == null) {
            impl.setAdListener(null);
        }
        else {
            // Adapter from the internal argument-less callbacks to the public ones. Each event is
            // posted, so it reaches the listener asynchronously and in posting order, with this
            // DisplayAd as the ad argument.
            __AdListener listenerImpl = new __AdListener() {

                @Override
                public void onError(final AdError error)
                {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            // Exceptions thrown by the listener are not caught here and surface on
                            // the main thread.
                            listener.onError(DisplayAd.this, error);
                        }
                    });
                }

                @Override
                public void onAdLoaded()
                {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            listener.onAdLoaded(DisplayAd.this);
                        }
                    });
                }

                @Override
                public void onAdClicked()
                {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            listener.onAdClicked(DisplayAd.this);
                        }
                    });
                }

                @Override
                public void onAdImpression()
                {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            listener.onAdImpression(DisplayAd.this);
                        }
                    });
                }

                @Override
                public void onAdMute()
                {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            listener.onAdMute(DisplayAd.this);
                        }
                    });
                }

                @Override
                public void onAdUnmute()
                {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            listener.onAdUnmute(DisplayAd.this);
                        }
                    });
                }

                @Override
                public void onVideoStart()
                {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            listener.onVideoStart(DisplayAd.this);
                        }
                    });
                }

                @Override
                public void onVideoEnd()
                {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            listener.onVideoEnd(DisplayAd.this);
                        }
                    });

                }

                @Override
                public void onVideoProgress(final int curr, final int duration)
                {
                    // curr and duration are final copies taken when the event fires, so each
                    // posted run reports its own values.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            listener.onVideoProgress(DisplayAd.this, curr, duration);
                        }
                    });
                }
            };

            // Replacing the listener leaves runnables already posted bound to the previous
            // listener.
            impl.setAdListener(listenerImpl);
        }
    }

    /**
     * Specifies target place for an ad.
     * @param placeId place identifier
     */
    public void setPlace(int placeId)
    {
        impl.setPlace(placeId);
    }

    /**
     * Specifies the target width for this ad.
     *
     * @param width the target width specified in pixels.
     */
    public void setWidth(int width)
    {
        // Width is in pixels, not density-independent units.
        impl.setWidth(width);
    }

    /**
     * Get the ad view.
     */
    public View getView()
    {
        return impl.getView();
    }

    /**
     * Request a load of an ad with the default timeout of 60 seconds.
     */
    public void loadAd()
    {
        // Default timeout: 60 * 1000 = 60000 ms, i.e. 60 seconds.
        impl.loadAd(60 * 1000);
    }

    /**
     * Request a load of an ad.
     *
     * @param milliTO The desired timeout in milliseconds for this ad.
     */
    public void loadAd(long milliTO)
    {
        impl.loadAd(milliTO);
    }

    /**
     * Whether we should play the video automatically when the ad loaded
     * @param autoplay {@code true} if play the video automatically
     */
    public void setAutoplay(boolean autoplay)
    {
        impl.setAutoplay(autoplay);
    }

    /**
     * Play the video ad
     */
    public void play()
    {
        impl.play();
    }

    /**
     * Stop playing the video ad.
     */
    public void stop()
    {
        impl.stop();
    }

    /**
     * Mute the video ad.
     */
    public void mute()
    {
        impl.mute();
    }

    /**
     * Unmute the video ad.
     */
    public void unmute()
    {
        impl.unmute();
    }

    /**
     * Indicate if the video ad is muted or not.
     */
    public boolean isMute()
    {
        return impl.isMute();
    }

    /**
     * Cleanup every resources used by ad.
     */
    public void destroy()
    {
        // Cleanup is left entirely to the proxy; callbacks already queued on mainHandler are not
        // removed.
        impl.release();
    }

    @Override
    public int getAdId()
    {
        return impl.getAdId();
    }

    @Override
    public String getEngageUrl()
    {
        return impl.getEngageUrl();
    }

    /**
     * Indicate whether the displayed ad has a video ad or not.
     */
    public boolean hasVideoContent()
    {
        return impl.hasVideoContent();
    }

}
