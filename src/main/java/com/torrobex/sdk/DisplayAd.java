/*
 * Loads and shows a single ad by handing placement, width, autoplay and playback calls to a
 * DisplayAdProxy built from the shared SdkManager. setAdListener wraps the caller's AdListener in
 * an __AdListener given to the proxy; each event reports this DisplayAd as the source and is
 * either called inline or posted to a main-looper Handler, depending on the timeout saved by the
 * last loadAd. setAdListener must come before loadAd for a readiness error to reach the listener,
 * and destroy resets the proxy and drops the listener so later events are ignored.
 */
package com.torrobex.sdk;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.torrobex.sdk.manager.SdkManager;
import com.torrobex.sdk.proxy.DisplayAdProxy;
import com.torrobex.sdk.utility.SdkLog;

/**
 * One display ad wrapping DisplayAdProxy. Proxy events are passed on to the caller's AdListener.
 * DisplayAd represents an ad unit. It handles loading and rendering display ads.
 * Each DisplayAd instance you create contains a single ad unit.
 */
public class DisplayAd extends Ad {
    
    /**
     * Bound to the main looper; carries every event that is not delivered inline.
     */
    private Handler handler = null;
    /**
     * Created once in the constructor and never replaced, so the methods below call it without
     * null checks.
     */
    private DisplayAdProxy helper = null;
    /**
     * Read by the wrapper callbacks when each event arrives rather than captured, so a later
     * setAdListener or destroy changes who is notified.
     */
    private AdListener adListener = null;

    /**
     * Constructor
     * 
     * @param activity Activity.
     * @param placement Placement of this DisplayAd.
     */
    public DisplayAd(Activity activity, String placement) {
        // Tied to the main looper whatever thread runs this constructor, so posted events run on
        // the main thread.
        this.handler = new Handler(activity.getMainLooper());
        // The proxy gets the shared manager for this activity; the placement is passed through
        // unchanged.
        this.helper = new DisplayAdProxy(SdkManager.getInstance(activity), activity, placement);
    }
    
    /**
     * Sets an adListener on the ad.
     *
     * @param adListener The AdListener that will be notified.
     */
    public void setAdListener(AdListener adListener) {
        // Stored before the null check so setAdListener(null) also clears the field that loadAd
        // and the wrapper read.
        this.adListener = adListener;
        
        if (adListener == null) {
            // The proxy's listener is cleared instead of given a wrapper that would return early
            // on every event.
            this.helper.setAdListener(null);
            
            return;
        }
        
        // Forwards events directly on the main thread without timeout, otherwise posts them to the main looper
        __AdListener listener = new __AdListener() {

            // Each callback below follows one pattern: return if the listener was cleared, then
            // deliver inline or through the handler, catching any Exception the app's listener
            // throws and logging it instead of letting it reach the proxy.
            @Override
            public void onError(final AdError error) {
                if (DisplayAd.this.adListener == null) {
                    return;
                }
                
                // Example: after loadAd() the timeout is 60000, so even an event raised on the
                // main thread is posted and runs on a later loop pass; after loadAd(0), an event
                // raised on the main thread is delivered before this method returns, while one
                // from a worker thread is still posted.
                if (DisplayAd.this.timeout == 0 && isMainThread()) {
                    try {
                        DisplayAd.this.adListener.onError(DisplayAd.this, error);
                    } catch (Exception e) {
                        SdkLog.error(e);
                    }
                } else {
                    // error is final so the Runnable can capture it; the listener field is read
                    // again when the Runnable runs.
                    DisplayAd.this.handler.post(new Runnable() {
    
                        @Override
                        public void run() {
                            try {
                                DisplayAd.this.adListener.onError(DisplayAd.this, error);
                            } catch (Exception e) {
                                SdkLog.error(e);
                            }
                        }
                    });
                }
            }

            @Override
            public void onAdLoaded() {
                if (DisplayAd.this.adListener == null) {
                    return;
                }
                
                if (DisplayAd.this.timeout == 0 && isMainThread()) {
                    try {
                        DisplayAd.this.adListener.onAdLoaded(DisplayAd.this);
                    } catch (Exception e) {
                        SdkLog.error(e);
                    }
                } else {
                    DisplayAd.this.handler.post(new Runnable() {
    
                        @Override
                        public void run() {
                            try {
                                DisplayAd.this.adListener.onAdLoaded(DisplayAd.this);
                            } catch (Exception e) {
                                SdkLog.error(e);
                            }
                        }
                    });
                }
            }

            @Override
            public void onAdClicked() {
                if (DisplayAd.this.adListener == null) {
                    return;
                }
                
                if (DisplayAd.this.timeout == 0 && isMainThread()) {
                    try {
                        DisplayAd.this.adListener.onAdClicked(DisplayAd.this);
                    } catch (Exception e) {
                        SdkLog.error(e);
                    }
                } else {
                    DisplayAd.this.handler.post(new Runnable() {
    
                        @Override
                        public void run() {
                            try {
                                DisplayAd.this.adListener.onAdClicked(DisplayAd.this);
                            } catch (Exception e) {
                                SdkLog.error(e);
                            }
                        }
                    });
                }
            }

            @Override
            public void onAdImpression() {
                if (DisplayAd.this.adListener == null) {
                    return;
                }

                if (DisplayAd.this.timeout == 0 && isMainThread()) {
                    try {
                        DisplayAd.this.adListener.onAdImpression(DisplayAd.this);
                    } catch (Exception e) {
                        SdkLog.error(e);
                    }
                } else {
                    DisplayAd.this.handler.post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                DisplayAd.this.adListener.onAdImpression(DisplayAd.this);
                            } catch (Exception e) {
                                SdkLog.error(e);
                            }
                        }
                    });
                }
            }

            @Override
            public void onAdMute() {
                if (DisplayAd.this.adListener == null) {
                    return;
                }
                
                if (DisplayAd.this.timeout == 0 && isMainThread()) {
                    try {
                        DisplayAd.this.adListener.onAdMute(DisplayAd.this);
                    } catch (Exception e) {
                        SdkLog.error(e);
                    }
                } else {
                    DisplayAd.this.handler.post(new Runnable() {
    
                        @Override
                        public void run() {
                            try {
                                DisplayAd.this.adListener.onAdMute(DisplayAd.this);
                            } catch (Exception e) {
                                SdkLog.error(e);
                            }
                        }
                    });
                }
            }

            @Override
            public void onAdUnmute() {
                if (DisplayAd.this.adListener == null) {
                    return;
                }
                
                if (DisplayAd.this.timeout == 0 && isMainThread()) {
                    try {
                        DisplayAd.this.adListener.onAdUnmute(DisplayAd.this);
                    } catch (Exception e) {
                        SdkLog.error(e);
                    }
                } else {
                    DisplayAd.this.handler.post(new Runnable() {
    
                        @Override
                        public void run() {
                            try {
                                DisplayAd.this.adListener.onAdUnmute(DisplayAd.this);
                            } catch (Exception e) {
                                SdkLog.error(e);
                            }
                        }
                    });
                }
            }

            @Override
            public void onVideoStart() {
                if (DisplayAd.this.adListener == null) {
                    return;
                }

                if (DisplayAd.this.timeout == 0 && isMainThread()) {
                    try {
                        DisplayAd.this.adListener.onVideoStart(DisplayAd.this);
                    } catch (Exception e) {
                        SdkLog.error(e);
                    }
                } else {
                    DisplayAd.this.handler.post(new Runnable() {
    
                        @Override
                        public void run() {
                            try {
                                DisplayAd.this.adListener.onVideoStart(DisplayAd.this);
                            } catch (Exception e) {
                                SdkLog.error(e);
                            }
                        }
                    });
                }
            }

            @Override
            public void onVideoEnd() {
                if (DisplayAd.this.adListener == null) {
                    return;
                }
                
                if (DisplayAd.this.timeout == 0 && isMainThread()) {
                    try {
                        DisplayAd.this.adListener.onVideoEnd(DisplayAd.this);
                    } catch (Exception e) {
                        SdkLog.error(e);
                    }
                } else {
                    DisplayAd.this.handler.post(new Runnable() {
    
                        @Override
                        public void run() {
                            try {
                                DisplayAd.this.adListener.onVideoEnd(DisplayAd.this);
                            } catch (Exception e) {
                                SdkLog.error(e);
                            }
                        }
                    });
                }
            }

            // curr and duration are final so both are captured for the posted Runnable; they are
            // passed through unchanged.
            @Override
            public void onVideoProgress(final int curr, final int duration) {
                if (DisplayAd.this.adListener == null) {
                    return;
                }
                
                if (DisplayAd.this.timeout == 0 && isMainThread()) {
                    try {
                        DisplayAd.this.adListener.onVideoProgress(DisplayAd.this,
                                curr, duration);
                    } catch (Exception e) {
                        SdkLog.error(e);
                    }
                } else {
                    DisplayAd.this.handler.post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                DisplayAd.this.adListener.onVideoProgress(DisplayAd.this,
                                        curr, duration);
                            } catch (Exception e) {
                                SdkLog.error(e);
                            }
                        }
                    });
                }
            }
        };
        
        // A new wrapper is built on every call, and the proxy is given only the latest one.
        this.helper.setAdListener(listener);
    }
    
    /**
     * Specifies target place for an ad.
     * @param layout place of this DisplayAd.
     */
	public void setPlace(int layout) {
      helper.setPlace(layout);
  }
    
	/**
     * Specifies the target width for this ad.
     *
     * @param width the target width specified in pixels.
     */
    public void setWidth(int width) {
        // Only forwarded; this class keeps no copy of the width.
        helper.setWidth(width);
    }

    /**
     * Get a Ad View.
     */
    public View getView() {
        return helper.getView();
    }

    /**
     * Load a Ad with a timeout of 60000 ms.
     */
    public void loadAd() {
    	// With this nonzero timeout loadAd(long) skips its readiness check, and every later event
    	// goes through the handler.
    	loadAd(60000);
    }
    
    /**
     * Load a Ad.
     * 
     * @param timeout timeout for loading the AD. With 0, an SDK that is not ready reports SDK_INIT_NOT_READY_ERROR.
     */
    public void loadAd(long timeout) {
    	// Saved first because the wrapper callbacks read it on each later event to choose inline
    	// or posted delivery.
    	this.timeout = timeout;
    	// Only a zero timeout fails fast when the proxy is not active; any other value goes to the
    	// proxy even before it is ready.
    	if (timeout == 0 && !helper.isActive()) {
    		if (this.adListener != null) {
    			// Called directly on the caller's thread, without the handler or the try/catch the
    			// wrapper uses, and skipped if no listener is set yet.
    			this.adListener.onError(this, AdError.SDK_INIT_NOT_READY_ERROR);
    		}
    		
    		return;
    	}
    	
		// The proxy receives the same timeout; its results come back through the wrapper set in
		// setAdListener.
		helper.loadAd(timeout);
	}

    /**
     * Set auto-play video or not.
     * Whether we should play the video automatically when the ad loaded
     * 
     * @param isAutoPlay it will do auto-play video if true.
     */
    public void setAutoplay(boolean isAutoPlay) {
        this.helper.setAutoplay(isAutoPlay);
    }

    /**
     * Play ad manually.
     */
    public void play() {
        this.helper.play();
    }

    /**
     * Stop ad playing.
     */
    public void stop() {
        this.helper.stop();
    }

    /**
     * Mute the video ad
     */
    public void mute() {
        this.helper.mute();
    }

    /**
     * Unmute the video ad
     */
    public void unmute() {
        this.helper.unmute();
    }

    /**
     * Check if the video is muted
     */
    public boolean isMute() {
        return this.helper.isMute();
    }

    /**
     * Remove the listener and release the resource of this DisplayAd
     */
    public void destroy() {
        // The proxy keeps its wrapper after reset; once the field is nulled next, each later
        // wrapper callback returns early.
        this.helper.reset();
        this.adListener = null;
    }
    
    @Override
    public int getAdId() {
        return this.helper.getAdId();
    }
    
    @Override
    public String getEngageUrl() {
        return this.helper.getEngageUrl();
    }
    
    /**
     * Check if the ad has video view.
     */
    public boolean hasVideoContent() {
        return helper.hasVideoContent();
    }
}
