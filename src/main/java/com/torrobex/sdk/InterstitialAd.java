/*
 * Loads and shows an interstitial ad by passing every operation to an InterstitialAdBridge built
 * from the SdkManager singleton, the Context and the placement id. setAdListener hands the bridge
 * an argument-free __InterstitialAdListener wrapper. Each wrapper callback supplies this ad as the
 * Ad argument and drops the event while no app listener is set. Otherwise it either calls the app
 * directly or posts to the main looper. The choice depends on the timeout stored by loadAd(long)
 * and on the current thread. destroy() resets the bridge and clears the app listener, so later
 * events are dropped.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.os.Handler;

import com.torrobex.sdk.manager.SdkManager;
import com.torrobex.sdk.proxy.InterstitialAdBridge;
import com.torrobex.sdk.utility.SdkLog;

/**
 * Interstitial ad. Like DisplayAd it forwards work to a wrapper and posts listener events to the
 * main thread, but it adds displayed and dismissed events.
 * Wraps an InterstitialAdBridge and relays its events to the app's InterstitialAdListener.
 */
public class InterstitialAd extends Ad {
    /**
     * Bound to the main looper of the constructor's Context; every event that is not delivered
     * inline is posted here, so the app listener runs on the main thread.
     */
    private Handler mainHandler = null;

    private InterstitialAdBridge controller = null;
    /**
     * Held apart from the wrapper: the wrapper reads this field again on each event and again
     * inside each posted Runnable, so replacing or clearing it affects events already queued.
     */
    private InterstitialAdListener adListener = null;

    public InterstitialAd(Context context, String placementId) {
        // getMainLooper gives the process's main looper, so an Activity or an application Context
        // yields the same handler target.
        mainHandler = new Handler(context.getMainLooper());
        // The bridge is created eagerly and never reassigned, and every public method calls it
        // without a null check.
        controller = new InterstitialAdBridge(
                            SdkManager.getInstance(context),
                            context,
                            placementId
                        );
    }

    public void setAdListener(final InterstitialAdListener adListener) {
        this.adListener = adListener;

        // A null listener is passed to the bridge as null instead of being wrapped, which leaves
        // the bridge with no listener of its own.
        if(adListener == null) {
            controller.setAdListener(null);
        } else {
            // A new wrapper is built on each non-null call; its eleven callbacks share one pattern
            // and differ only in which app method they invoke.
            __InterstitialAdListener innerLister = new __InterstitialAdListener() {
                @Override
                public void onError(final AdError error) {
                    // The field is checked, not the setAdListener parameter; destroy() clears the
                    // field, so events reaching this wrapper afterwards stop here.
                    if(InterstitialAd.this.adListener == null) {
                        return;
                    }

                    // Inline delivery happens only when no load timeout is stored and the bridge
                    // calls from the main thread; otherwise the event is posted. For example,
                    // after loadAd(3000) the timeout is 3000, so even a main-thread onError is
                    // queued and reaches the app after the current main-thread message returns.
                    if(timeout == 0 && isMainThread()) {

                        // Listener exceptions are caught and logged, so they do not propagate back
                        // into the bridge that raised the event.
                        try {
                            InterstitialAd.this.adListener.onError(InterstitialAd.this, error);
                        } catch (Exception e) {
                            SdkLog.error(e);
                        }

                    } else {
                        // Posting also covers calls from background threads, because the handler
                        // runs the Runnable on the main looper.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The listener is read again when the Runnable runs; if
                                    // destroy() cleared it in the meantime, the resulting
                                    // NullPointerException lands in this catch and is only logged.
                                    InterstitialAd.this.adListener.onError(InterstitialAd.this, error);
                                } catch(Exception e) {
                                    SdkLog.error(e);
                                }
                            }
                        });
                    }
                }

                // Same rule as onError: a posted onAdLoaded always runs after the current
                // main-thread message, never inside the bridge's own call stack.
                @Override
                public void onAdLoaded() {
                    if(InterstitialAd.this.adListener == null) {
                        return;
                    }

                    if(timeout == 0 && isMainThread()) {

                        try {
                            InterstitialAd.this.adListener.onAdLoaded(InterstitialAd.this);
                        } catch (Exception e) {
                            SdkLog.error(e);
                        }

                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    InterstitialAd.this.adListener.onAdLoaded(InterstitialAd.this);
                                } catch(Exception e) {
                                    SdkLog.error(e);
                                }
                            }
                        });
                    }
                }

                // Display and dismissal events use the same dispatch, so a posted one reaches the
                // app only after the bridge's callback has returned.
                @Override
                public void onInterstitialDisplayed() {
                    if(InterstitialAd.this.adListener == null) {
                        return;
                    }

                    if(timeout == 0 && isMainThread()) {

                        try {
                            InterstitialAd.this.adListener.onInterstitialDisplayed(InterstitialAd.this);
                        } catch (Exception e) {
                            SdkLog.error(e);
                        }

                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    InterstitialAd.this.adListener.onInterstitialDisplayed(InterstitialAd.this);
                                } catch(Exception e) {
                                    SdkLog.error(e);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onInterstitialDismissed() {
                    if(InterstitialAd.this.adListener == null) {
                        return;
                    }

                    if(timeout == 0 && isMainThread()) {

                        try {
                            InterstitialAd.this.adListener.onInterstitialDismissed(InterstitialAd.this);
                        } catch (Exception e) {
                            SdkLog.error(e);
                        }

                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    InterstitialAd.this.adListener.onInterstitialDismissed(InterstitialAd.this);
                                } catch(Exception e) {
                                    SdkLog.error(e);
                                }
                            }
                        });
                    }
                }

                // Clicks follow the same path; an exception thrown from the app's click handler is
                // logged, not rethrown.
                @Override
                public void onAdClicked() {
                    if(InterstitialAd.this.adListener == null) {
                        return;
                    }

                    if(timeout == 0 && isMainThread()) {
                        try {
                            InterstitialAd.this.adListener.onAdClicked(InterstitialAd.this);
                        } catch (Exception e) {
                            SdkLog.error(e);
                        }

                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    InterstitialAd.this.adListener.onAdClicked(InterstitialAd.this);
                                } catch(Exception e) {
                                    SdkLog.error(e);
                                }
                            }
                        });
                    }
                }

                // Impression events carry no data of their own; the wrapper adds only this ad as
                // the Ad argument.
                @Override
                public void onAdImpression() {
                    if(InterstitialAd.this.adListener == null) {
                        return;
                    }

                    if(timeout == 0 && isMainThread()) {

                        try {
                            InterstitialAd.this.adListener.onAdImpression(InterstitialAd.this);
                        } catch (Exception e) {
                            SdkLog.error(e);
                        }

                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    InterstitialAd.this.adListener.onAdImpression(InterstitialAd.this);
                                } catch(Exception e) {
                                    SdkLog.error(e);
                                }
                            }
                        });
                    }
                }

                // onAdMute and onAdUnmute are independent events; the wrapper keeps no mute state
                // and forwards each one as it arrives.
                @Override
                public void onAdMute() {
                    if(InterstitialAd.this.adListener == null) {
                        return;
                    }

                    if(timeout == 0 && isMainThread()) {
                        try {
                            InterstitialAd.this.adListener.onAdMute(InterstitialAd.this);
                        } catch (Exception e) {
                            SdkLog.error(e);
                        }

                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    InterstitialAd.this.adListener.onAdMute(InterstitialAd.this);
                                } catch(Exception e) {
                                    SdkLog.error(e);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onAdUnmute() {
                    if(InterstitialAd.this.adListener == null) {
                        return;
                    }

                    if(timeout == 0 && isMainThread()) {

                        try {
                            InterstitialAd.this.adListener.onAdUnmute(InterstitialAd.this);
                        } catch (Exception e) {
                            SdkLog.error(e);
                        }

                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    InterstitialAd.this.adListener.onAdUnmute(InterstitialAd.this);
                                } catch(Exception e) {
                                    SdkLog.error(e);
                                }
                            }
                        });
                    }
                }

                // Video start and end are forwarded one for one; nothing here checks that they
                // pair up or arrive in order.
                @Override
                public void onVideoStart() {
                    if(InterstitialAd.this.adListener == null) {
                        return;
                    }

                    if(timeout == 0 && isMainThread()) {

                        try {
                            InterstitialAd.this.adListener.onVideoStart(InterstitialAd.this);
                        } catch (Exception e) {
                            SdkLog.error(e);
                        }

                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    InterstitialAd.this.adListener.onVideoStart(InterstitialAd.this);
                                } catch(Exception e) {
                                    SdkLog.error(e);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onVideoEnd() {
                    if(InterstitialAd.this.adListener == null) {
                        return;
                    }

                    if(timeout == 0 && isMainThread()) {

                        try {
                            InterstitialAd.this.adListener.onVideoEnd(InterstitialAd.this);
                        } catch (Exception e) {
                            SdkLog.error(e);
                        }

                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    InterstitialAd.this.adListener.onVideoEnd(InterstitialAd.this);
                                } catch(Exception e) {
                                    SdkLog.error(e);
                                }
                            }
                        });
                    }
                }

                // curr and duration are final so the posted Runnable can capture them; it delivers
                // the values of this bridge call, even if later progress events are queued behind
                // it.
                @Override
                public void onVideoProgress(final int curr, final int duration) {
                    if(InterstitialAd.this.adListener == null) {
                        return;
                    }

                    if(timeout == 0 && isMainThread()) {

                        try {
                            InterstitialAd.this.adListener.onVideoProgress(InterstitialAd.this,
                                    curr, duration);
                        } catch (Exception e) {
                            SdkLog.error(e);
                        }

                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    InterstitialAd.this.adListener.onVideoProgress(InterstitialAd.this,
                                            curr, duration);
                                } catch(Exception e) {
                                    SdkLog.error(e);
                                }
                            }
                        });
                    }
                }
            };

            // Only the wrapper is handed to the bridge; the app listener itself is never given to
            // it.
            controller.setAdListener(innerLister);
        }
    }

    /**
     * Load an ad. Once the ad loading has finished, you will
     * receive a onAdLoaded callback on your InterstitialAdListener.
     */
    public void loadAd() {
        // Passes 0 straight to the bridge. Unlike loadAd(long), it stores no timeout, so dispatch
        // follows whatever value was stored before, and it does not check whether the bridge is
        // active.
        controller.loadAd(0);
    }

    /**
     *
     * @param timeout the timeout for the ad loading, or 0 for none.
     *                With 0, an SDK that isn't ready is reported as
     *                AdError.SDK_INIT_NOT_READY_ERROR.
     */
    public void loadAd(long timeout) {
        // Stored first because every wrapper callback reads it to choose inline or posted delivery
        // for this load and later ones.
        this.timeout = timeout;

        // With no timeout, a bridge that is not active fails at once instead of loading; with any
        // nonzero timeout the load goes to the bridge even when it is inactive.
        if( (this.timeout == 0) && (controller.isActive() == false) ) {

            if(adListener != null) {
                // Delivered synchronously on the calling thread, outside the wrapper's main-thread
                // dispatch and exception catch, and only when a listener is set.
                adListener.onError(this, AdError.SDK_INIT_NOT_READY_ERROR);
            }

            return;
        }

        // The bridge receives the same timeout that was stored above.
        controller.loadAd(timeout);
    }

    /**
     * Show the interstitial ad.
     */
    public void show() {
        // show() and show(int, int) go to different bridge methods; neither checks here that
        // onAdLoaded has fired.
        controller.show();
    }

    /**
     * Configures the Ad to auto-close the interstitial
     * when a user engages with it.
     * **/
    public void setAutoCloseWhenEngaged(boolean autoClosed) {
        controller.setAutoCloseWhenEngaged(autoClosed);
    }

    /**
     *
     * @param width the width of interstitial Ad view
     * @param height the height of interstitial Ad view
     */
    public void show(int width, int height) {
        // Width and height pass to the bridge unchanged; no range is checked here.
        controller.showWithSize(width, height);
    }

    public void destroy(){
        // The bridge is reset before the listener is cleared; events that still reach the wrapper
        // afterwards are dropped by its null check.
        controller.reset();
        adListener = null;
    }

    public void close(){
        // Unlike destroy(), leaves the app listener attached and does not reset the bridge.
        controller.close();
    }

    /**
     * The Ad getters take their values from the bridge on each call; nothing is cached in this
     * class.
     */
    @Override
    public int getAdId() {
        return controller.getAdId();
    }

    @Override
    public String getEngageUrl() {
        return controller.getEngageUrl();
    }

    public boolean hasVideoContent() {
        return controller.hasVideoContent();
    }

    /**
     * Public interface for Interstitial ads listener.
     * InterstitialAdListener interface defines listener
     * functions of Interstitial ad interaction
     * */
    public static interface InterstitialAdListener {
        /**
         * Called when an error occurred during loading or displaying an ad.
         */
        public void onError(Ad ad, AdError error);
        /**
         * Called when Ad is ready to be viewed.
         */
        public void onAdLoaded(Ad ad);
        /**
         * Called when Interstitial is displayed.
         */
        public void onInterstitialDisplayed(Ad ad);
        /**
         * Called when Interstitial is dismissed.
         */
        public void onInterstitialDismissed(Ad ad);
        /**
         * Called when user clicks the ad.
         */
        public void onAdClicked(Ad ad);
        /**
         * Called when user see the ad.
         */
        public void onAdImpression(Ad ad);
        /**
         * Called when user mute the video ad.
         */
        public void onAdMute(Ad ad);
        /**
         * Called when user unmute the video ad.
         */
        public void onAdUnmute(Ad ad);
        /**
         * Called when user play the video ad.
         */
        public void onVideoStart(Ad ad);
        /**
         * Called when a video ad finished playing.
         */
        public void onVideoEnd(Ad ad);
        /**
         * Called when playing a video ad, notify application about the progress of the video
         * curr and duration are forwarded exactly as the bridge reports them.
         */
        public void onVideoProgress(Ad ad, int curr, int duration);
    }

    /**
     * Internal listener for Interstitial ads, without the ad argument.
     * Argument-free form the bridge calls; InterstitialAd adds itself as the Ad when forwarding.
     */
    public static interface __InterstitialAdListener {
        /**
         * Bridge-facing callbacks; the wrapper in setAdListener maps each one to the
         * InterstitialAdListener method of the same name.
         */
        public void onError(AdError error);
        public void onAdLoaded();
        public void onInterstitialDisplayed();
        public void onInterstitialDismissed();
        public void onAdClicked();
        public void onAdImpression();
        public void onAdMute();
        public void onAdUnmute();
        public void onVideoStart();
        public void onVideoEnd();
        public void onVideoProgress(int curr, int duration);
    }
}
