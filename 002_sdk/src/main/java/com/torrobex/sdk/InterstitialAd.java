package com.torrobex.sdk;

import android.content.Context;
import android.os.Handler;

import com.torrobex.sdk.bridge.InterstitialAdWrapper;
import com.torrobex.sdk.core.SdkManager;
import com.torrobex.sdk.util.Logger;

/**
 * Interstitial ad. Like DisplayAd it forwards work to a wrapper and posts listener events to the
 * main thread, but it adds displayed and dismissed events.
 */
public class InterstitialAd extends Ad
{
    /**
     * Created with the ad, so listener events always have a handler to post to.
     */
    private Handler mainHandler = null;

    private InterstitialAdWrapper impl = null;

    /**
     * Accepts any Context, unlike DisplayAd, which requires an Activity; the handler uses that
     * context's main looper.
     */
    public InterstitialAd(Context ctx, String pid)
    {
        mainHandler = new android.os.Handler(ctx.getMainLooper());
        // The wrapper gets the SDK singleton for this context and the placement id pid as given.
        impl = new InterstitialAdWrapper(SdkManager.getInstance(ctx), ctx, pid);
    }

    public void setAdListener(final InterstitialAdListener listener)
    {
        // A null listener is handed to the wrapper unwrapped; runnables already posted still call
        // the previous listener.
        if (listener == null) {
            impl.setAdListener(null);
        }
        else {
            // Convert the listener call back to upper layer
            __InterstitialAdListener listenerImpl = new __InterstitialAdListener() {

                @Override
                public void onError(final AdError error)
                {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            // Each call is wrapped so an Exception from the app's listener is
                            // logged and dropped instead of propagating out of the main looper;
                            // Errors are not caught.
                            try {
                                listener.onError(InterstitialAd.this, error);
                            }
                            catch (Exception e) {
                                Logger.log(e);
                            }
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
                            try {
                                listener.onAdLoaded(InterstitialAd.this);
                            }
                            catch (Exception e) {
                                Logger.log(e);
                            }
                        }
                    });
                }

                // Displayed and dismissed events exist only here; the DisplayAd and NativeAd
                // listeners have no matching events.
                @Override
                public void onInterstitialDisplayed()
                {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            try {
                                listener.onInterstitialDisplayed(InterstitialAd.this);
                            }
                            catch (Exception e) {
                                Logger.log(e);
                            }
                        }
                    });
                }

                @Override
                public void onInterstitialDismissed()
                {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            try {
                                listener.onInterstitialDismissed(InterstitialAd.this);
                            }
                            catch (Exception e) {
                                Logger.log(e);
                            }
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
                            try {
                                listener.onAdClicked(InterstitialAd.this);
                            }
                            catch (Exception e) {
                                Logger.log(e);
                            }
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
                            try {
                                listener.onAdImpression(InterstitialAd.this);
                            }
                            catch (Exception e) {
                                Logger.log(e);
                            }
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
                            try {
                                listener.onAdMute(InterstitialAd.this);
                            }
                            catch (Exception e) {
                                Logger.log(e);
                            }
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
                            try {
                                listener.onAdUnmute(InterstitialAd.this);
                            }
                            catch (Exception e) {
                                Logger.log(e);
                            }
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
                            try {
                                listener.onVideoStart(InterstitialAd.this);
                            }
                            catch (Exception e) {
                                Logger.log(e);
                            }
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
                            try {
                                listener.onVideoEnd(InterstitialAd.this);
                            }
                            catch (Exception e) {
                                Logger.log(e);
                            }
                        }
                    });
                }

                @Override
                public void onVideoProgress(final int curr, final int duration)
                {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            try {
                                // curr and duration are final copies, so each posted run reports
                                // the values of its own event.
                                listener.onVideoProgress(InterstitialAd.this, curr, duration);
                            }
                            catch (Exception e) {
                                Logger.log(e);
                            }
                        }
                    });
                }
            };

            // register to loader object
            impl.setAdListener(listenerImpl);
        }
    }

    public void loadAd()
    {
        // Passes a timeout of 0, unlike the 60 * 1000 ms default of DisplayAd and NativeAd; the
        // wrapper decides how 0 is treated.
        impl.loadAd(0);
    }

    public void loadAd(long TO_ms)
    {
        // TO_ms is passed through unchecked, so zero or negative values reach the wrapper as
        // given.
        impl.loadAd(TO_ms);
    }

    public void show()
    {
        // The no-argument show goes through show2, not showWithSize.
        impl.show2();
    }

    public void setAutoCloseWhenEngaged(boolean autoClose)
    {
        // Forwarded as is; the wrapper decides what counts as engaged.
        impl.setAutoCloseWhenEngaged(autoClose);
    }

    /**
     * idleTime and endTime are passed to showWithSize unchanged and in that order.
     */
    public void show(int idleTime, int endTime)
    {
        impl.showWithSize(idleTime, endTime);
    }

    public void destroy()
    {
        impl.release();
    }

    /**
     * Separate from destroy(): closing alone does not call release() from here.
     */
    public void close()
    {
        impl.close();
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

    public boolean hasVideoContent()
    {
        return impl.hasVideoContent();
    }

    /**
     * Public interface for Interstitial ads listener.
     */
    public interface InterstitialAdListener
    {
        /**
         * Called when an error occurred during loading or displaying an ad.
         */
        void onError(Ad Ad, AdError error);

        /**
         * Called when Ad is ready to be viewed.
         */
        void onAdLoaded(Ad Ad);

        /**
         * Called when Interstitial is displayed.
         */
        void onInterstitialDisplayed(Ad Ad);

        /**
         * Called when Interstitial is dismissed.
         */
        void onInterstitialDismissed(Ad Ad);

        /**
         * Called when user clicks the ad.
         */
        void onAdClicked(Ad Ad);

        /**
         * Called when user see the ad.
         */
        void onAdImpression(Ad Ad);

        /**
         * Called when user mute the video ad.
         */
        void onAdMute(Ad Ad);

        /**
         * Called when user unmute the video ad.
         */
        void onAdUnmute(Ad Ad);

        /**
         * Called when user play the video ad.
         */
        void onVideoStart(Ad Ad);

        /**
         * Called when a video ad finished playing.
         */
        void onVideoEnd(Ad Ad);

        /**
         * Called when playing a video ad, notify application about the progress of the video
         * @param curr the time has already elapsed (in milliseconds) since the video start playing.
         * @param duration the total time (in milliseconds) of the video.
         */
        void onVideoProgress(Ad Ad, int curr, int duration);
    }

    /**
     * Internal listener for Interstitial ads, without the ad argument.
     */
    public interface __InterstitialAdListener
    {
        /**
         * Same events as the public listener minus the ad argument, which the adapter in
         * setAdListener supplies.
         */
        void onError(AdError error);

        void onAdLoaded();

        void onInterstitialDisplayed();

        void onInterstitialDismissed();

        void onAdClicked();

        void onAdImpression();

        void onAdMute();

        void onAdUnmute();

        void onVideoStart();

        void onVideoEnd();

        void onVideoProgress(int curr, int duration);
    }
}
