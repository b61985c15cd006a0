package com.torrobex.sdk;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrobex.sdk.manager.SdkManager;
import com.torrobex.sdk.proxy.NativeAdImageProxy;
import com.torrobex.sdk.proxy.NativeAdProxy;

import java.util.List;

/**
 * Base class for a native ad.
 * NativeAd represents an ad unit. It handles loading native ads.
 * Each NativeAd instance you create contains a single ad unit.
 */
public class NativeAd extends Ad
{
    /**
     * Error type for native ads.
     */
    public static class AdError
    {
        /**
         * A separate class from com.torrobex.sdk.AdError with the same codes. Inside NativeAd the
         * simple name AdError means this one, and the two are not interchangeable.
         */
        public static final AdError NETWORK_ERROR = new AdError(100, "Network Error");
        public static final AdError SERVER_ERROR = new AdError(101, "Server Error");
        public static final AdError INTERNAL_ERROR = new AdError(102, "Internal Error");
        public static final AdError NO_FILL_ERROR = new AdError(103, "No Fill Error");

        final String errorMessage;
        final int errorCode;

        public AdError(int errorCode, String errorMessage)
        {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public String getErrorMessage()
        {
            return errorMessage;
        }

        public int getErrorCode()
        {
            return errorCode;
        }

        @Override
        public String toString()
        {
            // Prints, for example, "[100] Network Error", the same format as the top-level
            // AdError.
            return String.format("[%d] %s", errorCode, errorMessage);
        }
    }

    /**
     * Simple container of an image provides url {@link String}, width and height of an image.
     */
    public static class Image
    {
        /**
         * Fields are private with getters only, so an Image cannot change after construction;
         * nothing checks the values.
         */
        private String url;
        private int width;
        private int height;

        public Image(String url, int width, int height)
        {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        /**
         * Get url of an image.
         *
         * @return url.
         */
        public String getUrl()
        {
            return url;
        }

        /**
         * Get width of an image.
         *
         * @return width in pixels.
         */
        public int getWidth()
        {
            return width;
        }

        /**
         * Get height of an image.
         *
         * @return height in pixels.
         */
        public int getHeight()
        {
            return height;
        }
    }

    /**
     * Passed unchanged to MediaView.setFullScreenMode.
     */
    public enum FullScreenMode
    {
        NONE,
        RIGHT_SIDE_UP,
        LEFT_SIDE_UP
    }

    /**
     * A view which plays the media of a NativeAd.
     */
    public static class MediaView extends RelativeLayout
    {
        private NativeAdProxy impl = null;

        public MediaView(Context context)
        {
            super(context);
            // The wrapper is given this view and is built from the SDK singleton for the view's
            // context.
            impl = new NativeAdProxy(SdkManager.getInstance(context), this);
        }

        /**
         * Cleanup every resources used by ad.
         * */
        public void destroy()
        {
            impl.destroy();
        }

        /**
         * Bind the MediaView with NativeAd object.
         *
         * @param nativeAd binding native ad object.
         */
        public void setNativeAd(NativeAd nativeAd)
        {
            // Reads the private impl of nativeAd, which is allowed because MediaView is nested in
            // NativeAd; a null nativeAd throws NullPointerException here.
            impl.setNativeAd(nativeAd.impl);
        }

        /**
         * Play the video ad.
         */
        public void play()
        {
            impl.play();
        }

        /** Stop the video ad. */
        public void stop()
        {
            impl.stop();
        }

        /** Mute the video. */
        public void mute()
        {
            impl.mute();
        }

        /** Unmute the video. */
        public void unmute()
        {
            impl.unmute();
        }

        /**
         * Get the status of mute.
         */
        public boolean isMute()
        {
            return impl.isMute();
        }

        /**
         * Whether the view is in full-screen.
         */
        public boolean isFullScreen()
        {
            return impl.isFullScreen();
        }

        /**
         * Set full-screen mode.
         *
         * @param mode FullScreenMode to set. {@link FullScreenMode}.
         */
        public void setFullScreenMode(FullScreenMode mode)
        {
            impl.setFullScreenMode(mode);
        }

        /**
         * Set play video automatically or not.
         *
         * @param autoplay {@code true} to play the video automatically.
         */
        public void setAutoplay(boolean autoplay)
        {
            impl.setAutoplay(autoplay);
        }

        /**
         * Set a touch listener for an ad.
         *
         * @param l specified touch listener.
         */
        public void setTouchListener(OnTouchListener l)
        {
            impl.setTouchListener(l);
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility)
        {
            // super runs first, then the wrapper sees the new visibility value unchanged.
            super.onWindowVisibilityChanged(visibility);
            impl.onWindowVisibilityChanged(visibility);
        }
    }

    /**
     * Listener for Native Ad events: Implement interface to handle callbacks from the Ad.
     * Each callback will return the Ad instance for easy tracking.
     */
    public interface AdListener
    {
        /**
         * Called when an error occurred during loading an ad.
         */
        void onError(NativeAd Ad, AdError error);

        /**
         * Called when NativeAd is ready to be viewed.
         */
        void onAdLoaded(NativeAd Ad);

        /**
         * Called when an ad been clicked.
         */
        void onAdClicked(NativeAd Ad);
    }

    /**
     * Inside NativeAd the simple name __AdListener means this nested type, which is why
     * setAdListener spells out com.torrobex.sdk.__AdListener.
     */
    public interface __AdListener
    {
        void onError(AdError error);

        void onAdLoaded();

        void onAdClicked();
    }

    /**
     * All loading, view registration and ad data come from this wrapper; this class only adapts
     * the listener to the main thread.
     */
    private NativeAdImageProxy impl = null;

    /**
     * Bound to ctx's main looper; every listener event is posted through it.
     */
    private Handler mainHandler = null;

    /**
     * Create a new instance of the ad.
     *
     * @param ctx the context object.
     * @param pid placement id of the ad.
     */
    public NativeAd(Context ctx, String pid)
    {
        // Any Context works; callbacks run on that context's main looper thread.
        mainHandler = new android.os.Handler(ctx.getMainLooper());
        impl = new NativeAdImageProxy(SdkManager.getInstance(ctx), ctx, pid);
    }

    /**
     * Sets an adListener on the ad; its callbacks are posted to the main thread.
     *
     * @param listener The AdListener that will be notified.
     */
    public void setAdListener(final com.torrobex.sdk.AdListener listener)
    {
        // The parameter is the top-level AdListener, not NativeAd.AdListener, so video and mute
        // events are delivered too. A null listener is passed on unwrapped.
        if (listener == null) {
            // The cast types null as the top-level __AdListener, which the simple name would not
            // mean inside NativeAd.
            impl.setAdListener((com.torrobex.sdk.__AdListener) null);
        }
        else {
            // Each event is posted to the main thread with this NativeAd as the ad argument;
            // listener exceptions are not caught.
            com.torrobex.sdk.__AdListener listenerImpl = new com.torrobex.sdk.__AdListener() {

                // Fully qualified because the simple name AdError here would mean
                // NativeAd.AdError.
                @Override
                public void onError(final com.torrobex.sdk.AdError error)
                {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            listener.onError(NativeAd.this, error);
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
                            listener.onAdLoaded(NativeAd.this);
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
                            listener.onAdClicked(NativeAd.this);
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
                            listener.onAdImpression(NativeAd.this);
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
                            listener.onAdMute(NativeAd.this);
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
                            listener.onAdUnmute(NativeAd.this);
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
                            listener.onVideoStart(NativeAd.this);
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
                            listener.onVideoEnd(NativeAd.this);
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
                            // curr and duration are final copies, so every posted run reports its
                            // own event's values.
                            listener.onVideoProgress(NativeAd.this, curr, duration);
                        }
                    });
                }
            };

            // register to loader object
            impl.setAdListener(listenerImpl);
        }
    }

    /**
     * Request a load of an ad with the default timeout of 60 seconds.
     */
    public void loadAd()
    {
        // Default timeout: 60 * 1000 = 60000 ms.
        impl.loadAd(60 * 1000);
    }

    /**
     * Request a load of an ad.
     *
     * @param timeout The desired timeout in milliseconds for this ad.
     */
    public void loadAd(long timeout)
    {
        // timeout is passed on as given; no range check is made here.
        impl.loadAd(timeout);
    }

    /**
     * Register a view for interaction with this native ad.
     *
     * @param view to register.
     */
    public void registerViewForInteraction(View view)
    {
        impl.registerViewForInteraction(view);
    }

    /**
     * Register a view and a list of views for interaction with this native ad.
     *
     * @param view to register.
     * @param clickableViews list of views to register.
     */
    public void registerViewForInteraction(View view, List<View> clickableViews)
    {
        // view and clickableViews go to a separate wrapper method; the list is passed as given,
        // not copied here.
        impl.registerViewForInteraction(view, clickableViews);
    }

    /**
     * Set a touch listener for an ad.
     *
     * @param l specified touch listener.
     */
    public void setOnTouchListener(View.OnTouchListener l)
    {
        impl.setOnTouchListener(l);
    }

    /**
     * Unregister the registered ad view.
     */
    public void unregisterView()
    {
        // Ends the registration made by either registerViewForInteraction overload.
        impl.unregisterView();
    }

    /** Get an ad's title. */
    public String getAdTitle()
    {
        return impl.getAdTitle();
    }

    /** Get an ad's icon image. */
    public Image getAdIcon()
    {
        return impl.getAdIcon();
    }

    /** Indicate if the displayed native ad has a video ad or not. */
    public boolean hasVideoContent()
    {
        return impl.hasVideoContent();
    }

    /** Get the ad's id. */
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
     * Get ad's call to action description.
     */
    public String getAdCallToAction()
    {
        return impl.getAdCallToAction();
    }

    /**
     * Get ad's body (long text).
     */
    public String getAdBody()
    {
        return impl.getAdBody();
    }

    /**
     * Static helper method for downloading an ad's image and displaying it in an ImageView.
     *
     * @param image The Image object.
     * @param img ImageView to display.
     */
    public static void downloadAndDisplayImage(Image image, ImageView img)
    {
        // Static, so it needs no NativeAd instance; image and img go to the wrapper's displayImage
        // as given.
        NativeAdImageProxy.downloadAndDisplayImage(image, img);
    }

}
